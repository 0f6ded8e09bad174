package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.storage.DeviceConfigManager
import cn.quatatix.flowmix.audio.AudioDevice

/**
 * 在无UI模式下处理新设备
 */
suspend fun FlowmixToggleManager.handleDeviceChangeInInvisibleMode(
    configManager: DeviceConfigManager,
    currentDevice: AudioDevice
) {
    // A new device gets an empty config first; either way the device becomes current and its config
    // is applied.
    if (configManager.createEmptyConfigForNewDevice(currentDevice)) {
        configManager.setCurrentDeviceId(currentDevice.id)
        configManager.getDeviceConfig(currentDevice)?.let { applyDeviceConfigInBackground(it) }
    }
}
