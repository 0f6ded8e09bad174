/*
 * Describes a Vela OS wearable; batteryLevel stays null when it is unknown.
 */
package cn.quatatix.flowmix.wearable

/**
 * Vela OS 设备实现
 */
data class VelaOSDevice(
    override val id: String,
    override val name: String,
    override val isConnected: Boolean,
    val batteryLevel: Int? = null,
    val isCharging: Boolean = false,
    val isWearing: Boolean = false
) : WearableDevice() {
    /**
     * Fixed in the subclass rather than passed in, so every instance reports VELA_OS.
     */
    override val type: WearableDeviceType = WearableDeviceType.VELA_OS
}
