package cn.quatatix.flowmix.data

/**
 * 等响补偿配置：按音量补偿低频与高频
 */
data class EqualLoudnessCompensationConfig(
    val enabled: Boolean = false,
    val settings: EqualLoudnessSettings? = EqualLoudnessSettings()
)

/**
 * 等响补偿参数
 *
 * At or above referenceVolume (percent of the media volume) nothing is compensated; at volume 0 the
 * bass gets maxCompensationDb.
 */
data class EqualLoudnessSettings(
    val referenceVolume: Int = 80,
    val maxCompensationDb: Float = 6f
)
