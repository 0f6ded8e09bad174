package cn.quatatix.flowmix.audio

import cn.quatatix.flowmix.data.EqData
import cn.quatatix.flowmix.data.EqualLoudnessCompensationConfig

/**
 * 应用到音效的设备配置
 *
 * What ConfigApplier applies: the curve (null for a flat response), the global gain in dB and the
 * compensation settings, built from a DeviceConfig.
 */
data class DeviceConfiguration(
    val presetName: String?,
    val eqData: EqData?,
    val globalGain: Float = 0f,
    val loudnessCompensation: Boolean = false,
    val equalLoudnessCompensation: EqualLoudnessCompensationConfig? = null
)

/**
 * The toggle code names the same configuration EqConfiguration.
 */
typealias EqConfiguration = DeviceConfiguration
