package cn.quatatix.flowmix.data

/**
 * 响度补偿配置
 */
data class LoudnessCompensationConfig(
    val enabled: Boolean = false
)
