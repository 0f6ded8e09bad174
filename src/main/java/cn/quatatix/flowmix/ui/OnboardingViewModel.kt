package cn.quatatix.flowmix.ui

import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModel
import cn.quatatix.flowmix.storage.PreferencesManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 引导页 ViewModel
 *
 * Requests the permissions through the activity's launcher; the activity hands the result back in
 * onPermissionResult.
 */
class OnboardingViewModel : ViewModel() {

    /**
     * These are set by the activity after construction. Until the manager is set,
     * requestPermissions does nothing and allPermissionsGranted stays false.
     */
    private var permissionManager: PermissionManager? = null
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    private var preferencesManager: PreferencesManager? = null

    private val _allPermissionsGranted = MutableStateFlow(false)
    val allPermissionsGranted: StateFlow<Boolean> = _allPermissionsGranted.asStateFlow()

    fun setPermissionManager(manager: PermissionManager) {
        permissionManager = manager
        // Reads the state at once, so a user who granted everything earlier can finish without
        // another request.
        _allPermissionsGranted.value = manager.areAllPermissionsGranted()
    }

    fun setPermissionLauncher(launcher: ActivityResultLauncher<Array<String>>) {
        permissionLauncher = launcher
    }

    fun setPreferencesManager(manager: PreferencesManager) {
        preferencesManager = manager
    }

    /**
     * 请求所需权限
     */
    fun requestPermissions() {
        val manager = permissionManager ?: return
        // Without a launcher the request is skipped silently, and no result ever arrives.
        permissionLauncher?.launch(manager.requiredPermissions)
    }

    /**
     * The system's answer is re-read from the permission manager, so a permission granted in
     * settings counts as well.
     */
    fun onPermissionResult(permissions: Map<String, Boolean>) {
        // The result map is ignored. A missing manager counts as not granted.
        _allPermissionsGranted.value = permissionManager?.areAllPermissionsGranted() == true
    }
}
