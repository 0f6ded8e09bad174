package cn.quatatix.flowmix.service

/**
 * 服务统计信息
 */
data class ServiceStats(
    val isKeepAliveServiceRunning: Boolean,
    val isFlowmixEnabled: Boolean,
    val notificationsEnabled: Boolean
)
