/*
 * Reapplies equal-loudness compensation for the given volume through FlowmixToggleManager's
 * audioEffectManager and logs whether it worked. The result is not returned, so callers see
 * success or failure only in the log.
 */
package cn.quatatix.flowmix.service

import android.util.Log
import cn.quatatix.flowmix.audio.ConfigManager
import cn.quatatix.flowmix.audio.DeviceConfiguration

internal fun computeEqualLoudnessCompensation(
    configManager: ConfigManager,
    deviceConfiguration: DeviceConfiguration,
    currentVolume: Int,
) {
    val result = configManager.applyEqualLoudness(
        FlowmixToggleManager.audioEffectManager!!,
        deviceConfiguration,
        currentVolume,
        false
    )
    if (result.success) {
        Log.d("FlowmixToggleManager", "重新应用等响补偿成功: 音量=" + currentVolume + "%")
    } else {
        Log.e("FlowmixToggleManager", "重新应用等响补偿失败: " + result.error)
    }
}
