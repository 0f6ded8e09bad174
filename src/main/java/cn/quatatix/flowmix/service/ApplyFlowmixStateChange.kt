/*
 * Applies the current device's saved configuration when flowmix changes state. The device config
 * is resolved on the calling dispatcher, then applied on Main with the current volume. If there is
 * no device config, or any exception is thrown, it only enables the effect manager, so effects
 * still turn on.
 */
package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.storage.DeviceConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Objects
import cn.quatatix.flowmix.audio.AudioEffectHolder
import cn.quatatix.flowmix.audio.ConfigManager

internal suspend fun applyFlowmixStateChange(audioManager: AudioEffectHolder) {
    try {
        // If appContext is null, the !! throws and the catch block below still enables effects.
        val resolveContext = FlowmixToggleManager.appContext!!
        val dcm = DeviceConfigManager.getInstance(resolveContext)
        val deviceConfig = dcm.getCurrentDeviceConfig()
        if (deviceConfig != null) {
            val configManager = ConfigManager(Objects.requireNonNull(FlowmixToggleManager.appContext))
            val deviceConfiguration = ConfigManager.createConfiguration(deviceConfig)
            // Uses 50 as the volume when no volume memory manager exists.
            val currentVolume =
                if (FlowmixToggleManager.volumeMemoryManager != null)
                    FlowmixToggleManager.volumeMemoryManager!!.calculateCurrentVolume() else 50

            withContext(Dispatchers.Main) {
                FlowmixToggleManager.applyConfigurationAndRefresh(configManager, audioManager, deviceConfiguration, currentVolume, deviceConfig)
            }
        } else {
            withContext(Dispatchers.Main) {
                enableAudioEffectManager(audioManager)
            }
        }
    } catch (e: Exception) {
        // 出错时仍然启用音效
        withContext(Dispatchers.Main) {
            enableAudioEffectManager(audioManager)
        }
    }
}
