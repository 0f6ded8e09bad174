package cn.quatatix.flowmix.service.keepalive

/**
 * 各组件状态数据类
 */
data class ComponentStates(
    val serviceRunning: Boolean,
    val wakeLockActive: Boolean,
    val webSocketConnected: Boolean,
    val screenInteractive: Boolean,
    val overlayActive: Boolean
)
