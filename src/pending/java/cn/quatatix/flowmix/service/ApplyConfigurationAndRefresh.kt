package cn.quatatix.flowmix.service

import unnamed.AudioManagerHolder
import unnamed.AudioManagerImpl
import unnamed.DeviceConfig
import unnamed.EqConfiguration
import unnamed.EqConfigurator

/**
 * 应用配置并刷新音频管理器
 */
suspend fun FlowmixToggleManager.applyConfigurationAndRefresh(
    configManager: EqConfigurator,
    audioManager: AudioManagerHolder,
    configuration: EqConfiguration,
    currentVolume: Int,
    currentConfig: DeviceConfig
) {
    val result = configManager.apply(audioManager.manager as AudioManagerImpl, configuration, currentVolume, true)
    // The config is marked applied only on success, but muting happens either way.
    if (result.success) {
        currentConfig.markApplied()
    }
    (audioManager.manager as AudioManagerImpl).setMuted(true)
}
