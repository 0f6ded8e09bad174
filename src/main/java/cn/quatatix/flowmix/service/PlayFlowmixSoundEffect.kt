/*
 * Plays the enabled sound when isEnabled is true and the disabled sound otherwise, through the
 * given SoundManager.
 */
package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.audio.SoundManager

internal suspend fun playFlowmixSoundEffect(isEnabled: Boolean, soundManager: SoundManager) {
    if (isEnabled) {
        soundManager.playEnabledSound()
    } else {
        soundManager.playDisabledSound()
    }
}
