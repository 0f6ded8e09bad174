/*
 * Registers a non-exported receiver for the volume-changed broadcast at construction and passes
 * the stream type from each broadcast to the callback. stop must be called to unregister it.
 */
package cn.quatatix.flowmix.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.core.content.ContextCompat

/**
 * 铃声与音量状态监听
 * 系统音量变化时回调变化的音频流
 */
class RingerStateMonitor(
    private val context: Context,
    private val onStreamVolumeChanged: (stream: Int) -> Unit
) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without the stream extra is reported as STREAM_MUSIC.
            onStreamVolumeChanged(intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, AudioManager.STREAM_MUSIC))
        }
    }

    init {
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(VOLUME_CHANGED_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * 音频流音量（百分比）
     */
    fun getStreamVolume(stream: Int): Int = audioManager.streamVolumePercent(stream)

    fun stop() {
        context.unregisterReceiver(receiver)
    }

    companion object {
        const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"
        const val EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE"
    }
}

/**
 * 音频流音量（百分比）；没有音量级别的流为 0
 */
internal fun AudioManager.streamVolumePercent(stream: Int): Int {
    val max = getStreamMaxVolume(stream)
    // Integer division truncates: level 7 of max 15 gives 700 / 15 = 46.
    return if (max > 0) getStreamVolume(stream) * 100 / max else 0
}
