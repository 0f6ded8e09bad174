package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.audio.AudioManagerHolder
import cn.quatatix.flowmix.audio.AudioManagerImpl

/**
 * 刷新AudioManager
 */
suspend fun FlowmixToggleManager.refreshAudioManager(audioManager: AudioManagerHolder) {
    (audioManager.manager as AudioManagerImpl).setMuted(false)
}
