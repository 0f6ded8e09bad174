/*
 * Holds an immutable watch-side snapshot of feature, device, EQ and history state; lastUpdated
 * defaults to the time of construction.
 */
package cn.quatatix.flowmix.wear

data class FlowmixWearState(
    val isEnabled: Boolean = false,
    val deviceName: String = "未知设备",
    val deviceType: String = "",
    val currentEqName: String = "无",
    val eqHistory: List<EqHistoryItemWear> = emptyList(),
    val phoneConnected: Boolean = true,
    val lastUpdated: Long = System.currentTimeMillis(),
)
