/*
 * Error-recovery restart: goes foreground with a notification when needed, otherwise stays a
 * background service, then resumes keep-alive monitoring either way.
 */
package cn.quatatix.flowmix.service

import android.util.Log

internal suspend fun FlowmixKeepAliveService.handleServiceRestart(
    hasAccessibilityPermission: Boolean,
    isKeepAliveNotificationEnabled: Boolean
) {
    // Example: permission held and notification disabled takes the else branch, so no notification
    // is shown.
    if (!hasAccessibilityPermission || isKeepAliveNotificationEnabled) {
        try {
            val notification = createNotification()
            startForegroundWithType(notification)
            android.util.Log.d("FlowmixKeepAliveService", "✓ 错误恢复：前台服务已启动")
        } catch (e: Exception) {
            android.util.Log.e("FlowmixKeepAliveService", "错误恢复：启动前台服务失败", e)
        }
    } else {
        android.util.Log.d("FlowmixKeepAliveService", "✓ 错误恢复：后台服务模式（有无障碍权限，无需通知）")
    }

    startKeepAliveMonitoring()
}
