/*
 * Plays a short tone on the music stream through a new ToneGenerator for each call. Failures are
 * logged, not thrown.
 */
package cn.quatatix.flowmix.audio

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * 提示音管理器
 * Flowmix 开启时两声、关闭时一声短促提示音
 */
class SoundManager {

    fun playEnabledSound() = play(ToneGenerator.TONE_PROP_BEEP2)

    fun playDisabledSound() = play(ToneGenerator.TONE_PROP_BEEP)

    private fun play(tone: Int) {
        try {
            val generator = ToneGenerator(AudioManager.STREAM_MUSIC, VOLUME)
            generator.startTone(tone, DURATION_MS)
            // The generator is released after twice the tone length (300 ms), so the tone finishes
            // first.
            Handler(Looper.getMainLooper()).postDelayed({ generator.release() }, DURATION_MS * 2L)
        } catch (e: Exception) {
            Log.e(TAG, "播放提示音失败: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "SoundManager"
        private const val VOLUME = 60
        private const val DURATION_MS = 150
    }
}
