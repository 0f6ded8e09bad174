package cn.quatatix.flowmix.wearable

/**
 * 穿戴设备通信状态数据类
 */
data class FlowmixWearableState(
    val isEnabled: Boolean = false,             // 是否开启
    val deviceName: String = "未知设备",         // 连接的设备名称
    val deviceType: String = "",                // 设备类型
    val currentEqName: String = "无",           // 当前 EQ 名称
    val eqHistory: List<EqHistoryItemSimple> = emptyList(), // EQ 使用历史
    val phoneConnected: Boolean = true,         // 手机是否连接
    val lastUpdated: Long = System.currentTimeMillis()
)
