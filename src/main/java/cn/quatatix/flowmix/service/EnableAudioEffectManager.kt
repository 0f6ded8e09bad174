/*
 * Turns on the effect manager held by the given holder, with no checks.
 */
package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.audio.AudioEffectHolder

/**
 * 激活音效管理器
 */
internal suspend fun enableAudioEffectManager(audioManager: AudioEffectHolder) {
    audioManager.getEffectManager().setEnabled(true)
}
