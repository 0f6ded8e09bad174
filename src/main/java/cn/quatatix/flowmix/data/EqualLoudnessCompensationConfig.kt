package cn.quatatix.flowmix.data

/**
 * 等响补偿配置：按音量补偿低频与高频
 */
data class EqualLoudnessCompensationConfig(
    val enabled: Boolean = false
)
