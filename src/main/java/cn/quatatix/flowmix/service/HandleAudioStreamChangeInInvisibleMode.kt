/*
 * Reapplies equal-loudness compensation at the active stream's volume when the background option
 * and Flowmix are both enabled.
 */
package cn.quatatix.flowmix.service

/**
 * 在无UI模式下处理音频流变化
 */
suspend fun FlowmixToggleManager.handleAudioStreamChangeInInvisibleMode(activeStream: Int) {
    try {
        if (!invisibleBackgroundEqualLoudnessCompensation) return

        if (!_isFlowmixEnabled.value) return

        // Streams 2 and 5 read their own volume; others use the remembered volume, falling back to
        // 50 when a source is absent.
        val currentVolume = when {
            activeStream == 2 -> {
                ringerStateMonitor?.getStreamVolume(2) ?: 50
            }
            activeStream == 5 -> {
                ringerStateMonitor?.getStreamVolume(5) ?: 50
            }
            else -> {
                volumeMemoryManager?.calculateCurrentVolume() ?: 50
            }
        }

        reapplyEqualLoudnessCompensation(currentVolume)
    } catch (e: Exception) {
        // 忽略错误
    }
}
