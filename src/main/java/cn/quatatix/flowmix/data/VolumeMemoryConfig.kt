package cn.quatatix.flowmix.data

/**
 * 音量记忆配置
 */
data class VolumeMemoryConfig(
    val enabled: Boolean = false
)
