package cn.quatatix.flowmix.audio

import android.content.Context
import android.media.audiofx.DynamicsProcessing
import android.util.Log
import cn.quatatix.flowmix.data.AutoEqFrequencies
import cn.quatatix.flowmix.data.EqBand

/**
 * 音效管理器
 * 在全局输出混音（会话 0）上用 DynamicsProcessing 的前置均衡器应用 EQ 曲线
 *
 * The effect is created on first use with one pre-EQ band per curve band (the 127 GraphicEQ
 * frequencies until a curve is applied) and created anew when a curve with another band count
 * arrives. Each band ends halfway (geometrically) to the next band's frequency. The global gain is
 * the input gain; muting drops the input gain to MUTED_GAIN_DB until unmuted.
 */
class AudioEffectManager(context: Context) {

    private var dynamicsProcessing: DynamicsProcessing? = null
    private var bandCount = 0
    private var enabled = false
    private var muted = false
    private var globalGain = 0f

    /**
     * 设置均衡器频段（频率 Hz，增益 dB）；空列表为平直响应
     */
    fun setEqBands(bands: List<EqBand>) {
        // An empty list falls back to the 127 default frequencies at 0 dB gain.
        val frequencies = bands.map { it.frequency }.ifEmpty { AutoEqFrequencies.FREQUENCIES.map { it.toFloat() } }
        val effect = obtainEffect(frequencies.size)
        frequencies.forEachIndexed { index, frequency ->
            val cutoff = frequencies.getOrNull(index + 1)?.let { kotlin.math.sqrt(frequency * it) } ?: MAX_FREQUENCY
            effect.setPreEqBandAllChannelsTo(index, DynamicsProcessing.EqBand(true, cutoff, bands.getOrNull(index)?.gain ?: 0f))
        }
    }

    /**
     * 设置全局增益（dB）
     */
    fun setGlobalGain(gainDb: Float) {
        globalGain = gainDb
        // While muted, the gain is only stored; setMuted(false) applies it.
        if (!muted) obtainEffect(bandCount).setInputGainAllChannelsTo(gainDb)
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        // Disabling before any effect exists creates none.
        if (enabled || dynamicsProcessing != null) {
            obtainEffect(bandCount).enabled = enabled
        }
    }

    fun isEnabled(): Boolean = enabled

    /**
     * 静音或恢复音效输出
     */
    fun setMuted(muted: Boolean) {
        this.muted = muted
        obtainEffect(bandCount).setInputGainAllChannelsTo(if (muted) MUTED_GAIN_DB else globalGain)
    }

    /**
     * 释放音效；之后的调用会重新创建
     */
    fun release() {
        dynamicsProcessing?.release()
        dynamicsProcessing = null
        // With a count of 0, the next obtainEffect uses the default frequency count.
        bandCount = 0
    }

    private fun obtainEffect(bands: Int): DynamicsProcessing {
        val count = if (bands > 0) bands else AutoEqFrequencies.FREQUENCIES.size
        // The effect is reused only when the band count matches. Otherwise it is recreated, and
        // only gain and enabled state are carried over, not the band gains.
        dynamicsProcessing?.let { if (bandCount == count) return it }
        release()
        val config = DynamicsProcessing.Config.Builder(
            DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, CHANNEL_COUNT,
            true, count, false, 0, false, 0, false
        ).build()
        // Session 0 is the global output mix.
        val effect = DynamicsProcessing(0, 0, config)
        Log.d(TAG, "创建 DynamicsProcessing: $count 个频段")
        effect.setInputGainAllChannelsTo(if (muted) MUTED_GAIN_DB else globalGain)
        effect.enabled = enabled
        dynamicsProcessing = effect
        bandCount = count
        return effect
    }

    companion object {
        private const val TAG = "AudioEffectManager"
        private const val CHANNEL_COUNT = 2
        private const val MAX_FREQUENCY = 20000f
        private const val MUTED_GAIN_DB = -96f
    }
}
