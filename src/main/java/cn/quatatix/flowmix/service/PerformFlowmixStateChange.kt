package cn.quatatix.flowmix.service

import android.util.Log
import cn.quatatix.flowmix.storage.DeviceConfigManager
import cn.quatatix.flowmix.audio.AudioManagerHolder
import cn.quatatix.flowmix.audio.EqConfigurator

/**
 * 执行Flowmix状态改变
 */
suspend fun FlowmixToggleManager.performFlowmixStateChange(audioManager: AudioManagerHolder) {
    try {
        val appContext = appContext
        // Throws if appContext is null, which the catch below logs.
        val configManager = DeviceConfigManager.getInstance(appContext!!)
        val currentConfig = configManager.getCurrentDeviceConfig()
        if (currentConfig != null) {
            // The configuration is rebuilt and applied at the current volume, or 50.
            val config = EqConfigurator.createConfiguration(currentConfig)
            val targetVolume = volumeMemoryManager?.calculateCurrentVolume() ?: 50
            EqConfigurator.apply(audioManager.manager, config, targetVolume, true)
        }
    } catch (e: Exception) {
        Log.e("FlowmixToggleManager", "执行状态改变失败", e)
    }
}
