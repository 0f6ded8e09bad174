package cn.quatatix.flowmix.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * 权限管理器
 *
 * The runtime permissions the app's jobs need on this Android version: notifications, for the
 * keep-alive service's notification (Android 13 and later).
 */
class PermissionManager(private val context: Context) {

    val requiredPermissions: Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()

    /**
     * all() is true on an empty array, so below Android 13 the check always passes.
     */
    fun areAllPermissionsGranted(): Boolean = requiredPermissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}
