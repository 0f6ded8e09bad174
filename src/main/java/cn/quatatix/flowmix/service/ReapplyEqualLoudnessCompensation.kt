/*
 * Rebuilds the current device's configuration and reapplies equal-loudness compensation for a
 * given volume on the main thread.
 */
package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.storage.DeviceConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Objects
import cn.quatatix.flowmix.audio.ConfigManager

internal suspend fun reapplyEqualLoudnessCompensation(currentVolume: Int) {
    // Any exception is swallowed without logging, so a failure leaves compensation unchanged.
    try {
        val resolveContext = FlowmixToggleManager.appContext
            ?: return
        val dcm = DeviceConfigManager.getInstance(resolveContext)
        val deviceConfig = dcm.getCurrentDeviceConfig() ?: return
        val configManager = ConfigManager(Objects.requireNonNull(FlowmixToggleManager.appContext))
        val deviceConfiguration = ConfigManager.createConfiguration(deviceConfig)
        withContext(Dispatchers.Main) {
            computeEqualLoudnessCompensation(configManager, deviceConfiguration, currentVolume)
        }
    } catch (e: Exception) {
        // 失败时静默忽略
    }
}
