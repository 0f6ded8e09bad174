package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.audio.AudioManagerHolder
import cn.quatatix.flowmix.data.DeviceConfig
import cn.quatatix.flowmix.audio.EqConfiguration
import cn.quatatix.flowmix.audio.EqConfigurator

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
    val result = configManager.apply(audioManager.manager, configuration, currentVolume, true)
    // Valid EQ data is flagged only on success, but unmuting happens either way.
    if (result.success) {
        _hasValidEqData.value = true
    }
    audioManager.manager.setMuted(false)
}
