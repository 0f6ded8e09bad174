/*
 * Listens for the system volume-changed broadcast and passes it on to registered callbacks,
 * throttled to one notification per 3 seconds. startMonitoring creates and registers a receiver
 * and sets isEnabled; stopMonitoring unregisters it and clears the flag. Each method returns early
 * when monitoring is already in the requested state. Each accepted event launches a coroutine in
 * the supplied scope that runs the callbacks and then queries the music stream volume.
 * lastTriggerTime, starting at -1, records the last accepted event and drives both the throttle
 * and getTimeSinceLastTrigger.
 */
package cn.quatatix.flowmix.service.keepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 音量变化监听器
 * 监听音量变化广播并通知已注册的回调
 */
class VolumeKeyMonitor(
    private val context: Context,
    private val scope: CoroutineScope
) {
    
    companion object {
        private const val TAG = "VolumeKeyMonitor"
        private const val VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION"
        /**
         * Events arriving within this many milliseconds of the last accepted one are dropped, not
         * queued.
         */
        private const val THROTTLE_INTERVAL_MS = 3_000L // 3秒节流
    }
    
    /**
     * 音量变化回调接口
     */
    interface VolumeChangeCallback {
        /**
         * 当音量发生变化时调用
         */
        fun onVolumeChanged()
    }
    
    // 广播接收器
    private var volumeReceiver: BroadcastReceiver? = null
    
    // 最后触发时间，用于节流
    private var lastTriggerTime = -1L
    
    // 是否已注册
    private var isEnabled = false
    
    // 回调列表
    private val volumeChangeCallbacks = mutableListOf<VolumeChangeCallback>()
    
    /**
     * 开始监听音量变化
     */
    fun startMonitoring() {
        // Guarding on isEnabled keeps a second call from registering another receiver.
        if (isEnabled) {
            return
        }
        
        try {
            volumeReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action == VOLUME_CHANGED_ACTION) {
                        handleVolumeChange()
                    }
                }
            }
            
            val filter = IntentFilter(VOLUME_CHANGED_ACTION)
            context.registerReceiver(volumeReceiver, filter)
            
            // This is set only after registration returns, so if registerReceiver throws the flag
            // stays false and a later call can try again.
            isEnabled = true
            
        } catch (e: Exception) {
        }
    }
    
    /**
     * 停止监听音量变化
     */
    fun stopMonitoring() {
        if (!isEnabled) {
            return
        }
        
        try {
            volumeReceiver?.let {
                context.unregisterReceiver(it)
                volumeReceiver = null
            }
            
            // If unregisterReceiver throws, this line is skipped and the flag stays true.
            isEnabled = false
            
        } catch (e: Exception) {
        }
    }
    
    /**
     * 注册音量变化回调
     */
    fun registerCallback(callback: VolumeChangeCallback) {
        // Duplicate registrations are ignored, so each callback runs once per accepted event.
        if (!volumeChangeCallbacks.contains(callback)) {
            volumeChangeCallbacks.add(callback)
        }
    }
    
    /**
     * 取消注册音量变化回调
     */
    fun unregisterCallback(callback: VolumeChangeCallback) {
        volumeChangeCallbacks.remove(callback)
    }
    
    /**
     * 处理音量变化事件
     */
    private fun handleVolumeChange() {
        val currentTime = System.currentTimeMillis()
        
        // 检查节流时间
        if (currentTime - lastTriggerTime < THROTTLE_INTERVAL_MS) {
            return
        }
        
        lastTriggerTime = currentTime
        
        // Callbacks run in the constructor's coroutine scope rather than inside onReceive, and
        // that scope's dispatcher decides their thread.
        scope.launch {
            try {
                // Each failing callback is caught on its own, so the rest and the volume read
                // still run.
                volumeChangeCallbacks.forEach { callback ->
                    try {
                        callback.onVolumeChanged()
                    } catch (e: Exception) {
                    }
                }
                
                // 读取当前音量状态
                logCurrentVolume()
                
            } catch (e: Exception) {
            }
        }
    }
    
    /**
     * 读取当前媒体音量状态
     */
    private fun logCurrentVolume() {
        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        } catch (e: Exception) {
        }
    }
    
    /**
     * 判断是否已启用监听
     */
    fun isMonitoring(): Boolean = isEnabled
    
    /**
     * 获取距离上次触发的毫秒数
     */
    fun getTimeSinceLastTrigger(): Long {
        // This returns -1 until the first accepted event. After that it returns the milliseconds
        // since the last accepted one, and throttled events do not reset it.
        return if (lastTriggerTime == -1L) {
            -1L
        } else {
            System.currentTimeMillis() - lastTriggerTime
        }
    }
}
