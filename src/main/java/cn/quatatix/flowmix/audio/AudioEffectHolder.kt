package cn.quatatix.flowmix.audio

/**
 * 音效管理器持有者
 *
 * Hands out the AudioEffectManager in use at the moment of each call, so a manager handed over
 * between the main screen and the background is never held stale.
 */
class AudioEffectHolder(private val current: () -> AudioEffectManager) {

    /**
     * Both accessors call current() on every read, so don't keep the result.
     */
    val manager: AudioEffectManager
        get() = current()

    fun getEffectManager(): AudioEffectManager = current()
}

/**
 * The toggle code names the same holder AudioManagerHolder.
 */
typealias AudioManagerHolder = AudioEffectHolder
