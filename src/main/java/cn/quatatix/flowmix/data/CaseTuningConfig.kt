package cn.quatatix.flowmix.data

/**
 * 腔体调音配置
 */
data class CaseTuningConfig(
    val enabled: Boolean = false
)
