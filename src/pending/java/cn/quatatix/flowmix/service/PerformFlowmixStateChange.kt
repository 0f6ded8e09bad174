package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.storage.DeviceConfigManager
import unnamed.AudioManagerHolder
import unnamed.AudioManagerImpl
import unnamed.EqConfigurator

/**
 * 执行Flowmix状态改变
 */
suspend fun FlowmixToggleManager.performFlowmixStateChange(audioManager: AudioManagerHolder) {
    try {
        val appContext = appContext
        // Throws if appContext is null, which the catch below turns into a silent no-op.
        val configManager = DeviceConfigManager.getInstance(appContext!!)
        val currentConfig = configManager.getCurrentDeviceConfig()
        if (currentConfig != null) {
            // State is reset before the configuration is rebuilt and applied at the remembered
            // volume, or 50.
            currentConfig.resetState()
            val manager = DeviceConfigManager.getInstance(appContext!!)
            val config = EqConfigurator.createConfiguration(currentConfig)
            val targetVolume = volumeMemoryManager?.calculateCurrentVolume() ?: 50
            EqConfigurator.apply(audioManager.manager as AudioManagerImpl, config, targetVolume, true)
        }
    } catch (e: Exception) {
        // 忽略错误
    }
}
