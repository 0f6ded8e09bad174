/*
 * Describes a Wear OS wearable with only an id, a name and a connection state.
 */
package cn.quatatix.flowmix.wearable

/**
 * Wear OS 设备实现
 */
data class WearOSDevice(
    override val id: String,
    override val name: String,
    override val isConnected: Boolean
) : WearableDevice() {
    /**
     * Constant, so every instance reports WEAR_OS.
     */
    override val type: WearableDeviceType = WearableDeviceType.WEAR_OS
}
