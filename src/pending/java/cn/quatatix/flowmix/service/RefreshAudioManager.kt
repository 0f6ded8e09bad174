package cn.quatatix.flowmix.service

import unnamed.AudioManagerHolder
import unnamed.AudioManagerImpl

/**
 * 刷新AudioManager
 */
suspend fun FlowmixToggleManager.refreshAudioManager(audioManager: AudioManagerHolder) {
    (audioManager.manager as AudioManagerImpl).setMuted(true)
}
