/*
 * Abstract wearable: its id, name, connection state and system type.
 */
package cn.quatatix.flowmix.wearable

/**
 * 穿戴设备
 */
abstract class WearableDevice {
    abstract val id: String
    abstract val name: String
    abstract val isConnected: Boolean
    abstract val type: WearableDeviceType
}
