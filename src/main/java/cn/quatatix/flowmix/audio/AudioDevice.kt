package cn.quatatix.flowmix.audio

/**
 * 音频输出设备
 *
 * The id stays the same for one physical device across connections, so it keys the device's
 * stored config.
 */
data class AudioDevice(
    val id: String,
    val name: String,
    val type: AudioDeviceType,
    val isWireless: Boolean
)
