/*
 * Remembers the current device's volume under the enabled or disabled state when its AutoEQ is on,
 * then reapplies its config if loudness compensation is on with Flowmix.
 */
package cn.quatatix.flowmix.service

/**
 * 音量变化处理
 */
suspend fun FlowmixToggleManager.onVolumeChanged(newVolume: Int, isFlowmixEnabled: Boolean) {
    try {
        // Any missing device, config manager or device config ends the call silently.
        val currentDevice = audioDeviceManager?.deviceState?.currentDevice?.value ?: return
        val configManager = deviceConfigManager ?: return
        val deviceConfig = configManager.getDeviceConfig(currentDevice) ?: return

        // 只在EQ启用时保存音量配置
        val eqProfile = deviceConfig.autoEqConfig
        if (eqProfile?.enabled == true) {
            volumeMemoryManager?.let { manager ->
                if (isFlowmixEnabled) {
                    manager.saveEnabledStateVolume(currentDevice)
                } else {
                    manager.saveDisabledStateVolume(currentDevice)
                }
            }
        }

        // 更新响度补偿音量
        val loudnessConfig = deviceConfig.equalLoudnessCompensation
        if (loudnessConfig?.enabled == true && isFlowmixEnabled) {
            // Loudness settings must exist before reapplying; otherwise the call stops.
            loudnessConfig.settings ?: return
            applyDeviceConfigurationInInvisibleMode(deviceConfig)
        }
    } catch (e: Exception) {
        // 忽略错误
    }
}
