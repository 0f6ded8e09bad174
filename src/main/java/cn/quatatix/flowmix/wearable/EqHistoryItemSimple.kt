package cn.quatatix.flowmix.wearable

/**
 * 简化的 EQ 历史项 - 用于穿戴设备通信
 */
data class EqHistoryItemSimple(
    val name: String,
    val source: String = "history",
    val timestamp: Long = System.currentTimeMillis(),
)
