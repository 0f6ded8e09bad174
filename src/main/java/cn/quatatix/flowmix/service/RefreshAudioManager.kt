/*
 * Refreshing the audio manager consists solely of unmuting it.
 */
package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.audio.AudioManagerHolder

/**
 * 刷新AudioManager
 */
suspend fun FlowmixToggleManager.refreshAudioManager(audioManager: AudioManagerHolder) {
    audioManager.manager.setMuted(false)
}
