package cn.quatatix.flowmix.service

private suspend fun FlowmixKeepAliveService.handleServiceRestart(
    hasAccessibilityPermission: Boolean,
    isKeepAliveNotificationEnabled: Boolean
) {
    // The foreground notification is needed whenever accessibility permission is missing, or when
    // the user enabled the keep-alive notification.
    if (!hasAccessibilityPermission || isKeepAliveNotificationEnabled) {
        try {
            val notification = createNotification()
            startForegroundWithType(notification)
        } catch (e: Exception) {
        }
    }
    
    // Monitoring starts even if the foreground start threw.
    startKeepAliveMonitoring()
}
