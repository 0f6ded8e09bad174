package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.storage.DeviceConfigManager
import unnamed.AudioDevice

/**
 * 在无UI模式下处理新设备
 */
suspend fun FlowmixToggleManager.handleDeviceChangeInInvisibleMode(
    configManager: DeviceConfigManager,
    currentDevice: AudioDevice
) {
    // Only a device that gets a fresh empty config reaches this branch; an existing device changes
    // nothing here.
    if (configManager.createEmptyConfigForNewDevice(currentDevice)) {
        val deviceName = currentDevice.name
    }
}
