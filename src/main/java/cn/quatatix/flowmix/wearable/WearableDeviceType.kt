/*
 * The two wearable systems a WearableDevice can report: Vela OS and Wear OS.
 */
package cn.quatatix.flowmix.wearable

/**
 * 穿戴设备系统类型
 */
enum class WearableDeviceType {
    VELA_OS,
    WEAR_OS
}
