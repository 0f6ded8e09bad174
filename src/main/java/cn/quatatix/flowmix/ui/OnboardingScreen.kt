/*
 * Shows the onboarding page. It reads the view model's flow of whether every required permission
 * is granted. While any is missing, it offers a button that asks the view model to launch the
 * request. The start button, which calls onComplete, is enabled only once all are granted.
 */
package cn.quatatix.flowmix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 引导页：请求运行时权限，全部授予后可完成引导
 */
@Composable
fun OnboardingScreen(
    viewModel: OnboardingViewModel,
    permissionManager: PermissionManager,
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Recomposes whenever setPermissionManager or onPermissionResult writes the flow; the flow
    // starts false until a permission manager is set.
    val allGranted by viewModel.allPermissionsGranted.collectAsState()
    Surface(modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("欢迎使用 Flowmix", style = MaterialTheme.typography.headlineSmall)
            Text("Flowmix 为当前输出设备应用均衡器。后台保活服务需要通知权限。")
            // Names each required permission by the text after its last dot, e.g.
            // android.permission.POST_NOTIFICATIONS shows as POST_NOTIFICATIONS.
            Text(
                if (allGranted) "所需权限已全部授予"
                else "需要授予: " + permissionManager.requiredPermissions.joinToString { it.substringAfterLast('.') }
            )
            if (!allGranted) {
                Button(onClick = { viewModel.requestPermissions() }) { Text("授予权限") }
            }
            // Disabled while allGranted is false, so onComplete cannot run before the permissions
            // are granted.
            Button(onClick = onComplete, enabled = allGranted) { Text("开始使用") }
        }
    }
}
