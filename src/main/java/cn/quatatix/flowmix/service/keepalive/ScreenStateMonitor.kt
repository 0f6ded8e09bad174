/*
 * Tracks whether the screen is on, interactive and unlocked, publishing each as a StateFlow and
 * passing changes on to registered callbacks. startMonitoring seeds the interactive and screen-on
 * flows from PowerManager, then registers a receiver for screen-on, screen-off and user-present
 * broadcasts; stopMonitoring unregisters it. Each broadcast updates the flows, stamps
 * lastScreenChangeTime and notifies callbacks. shouldPerformBackgroundOperation and
 * getTimeSinceLastChange measure elapsed time from that stamp.
 */
package cn.quatatix.flowmix.service.keepalive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 屏幕状态监测器
 * 监听屏幕开关、用户解锁等状态
 */
class ScreenStateMonitor(private val context: Context) {
    
    companion object {
        private const val TAG = "ScreenStateMonitor"
    }
    
    /**
     * 屏幕状态回调接口
     */
    interface ScreenStateCallback {
        /**
         * 屏幕状态变化时的回调
         * @param isOn 屏幕是否亮起
         * @param isUnlocked 用户是否已解锁
         */
        fun onScreenStateChanged(isOn: Boolean, isUnlocked: Boolean)
    }
    
    // 屏幕状态流
    private val _isInteractive = MutableStateFlow(false)
    /**
     * Read-only view of a flow that screen-on and user-present broadcasts set true and screen-off
     * sets false; startMonitoring seeds it from PowerManager.
     */
    val isInteractive: StateFlow<Boolean> = _isInteractive.asStateFlow()
    
    private val _isScreenOn = MutableStateFlow(false)
    val isScreenOn: StateFlow<Boolean> = _isScreenOn.asStateFlow()
    
    /**
     * Only an ACTION_USER_PRESENT broadcast sets this true, and startMonitoring does not seed it,
     * so an already unlocked device reads false until the next unlock.
     */
    private val _isUserPresent = MutableStateFlow(false)
    val isUserPresent: StateFlow<Boolean> = _isUserPresent.asStateFlow()
    
    // 回调列表
    private val stateChangeCallbacks = mutableListOf<ScreenStateCallback>()
    
    // 最后状态变化时间
    private var lastScreenChangeTime = 0L
    
    /**
     * 屏幕状态广播接收器
     */
    private val screenStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val currentTime = System.currentTimeMillis()
                
                // Actions other than the three registered ones fall through without changing state
                // or notifying callbacks.
                when (it.action) {
                    Intent.ACTION_SCREEN_ON -> {
                        _isScreenOn.value = true
                        _isInteractive.value = true
                        lastScreenChangeTime = currentTime
                        // Screen-on reports unlocked as false because unlocking is signalled
                        // separately by ACTION_USER_PRESENT.
                        onScreenStateChanged(true, false)
                    }
                    
                    Intent.ACTION_SCREEN_OFF -> {
                        _isScreenOn.value = false
                        _isInteractive.value = false
                        // Turning the screen off also clears user presence, so the next unlock is
                        // reported again.
                        _isUserPresent.value = false
                        lastScreenChangeTime = currentTime
                        onScreenStateChanged(false, false)
                    }
                    
                    Intent.ACTION_USER_PRESENT -> {
                        _isUserPresent.value = true
                        _isInteractive.value = true
                        lastScreenChangeTime = currentTime
                        onScreenStateChanged(true, true)
                    }
                }
            }
        }
    }
    
    /**
     * 开始监听屏幕状态变化
     */
    fun startMonitoring() {
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            
            // 记录当前状态
            _isInteractive.value = powerManager.isInteractive
            // Screen-on is seeded from the same isInteractive value, so both flows agree at start.
            _isScreenOn.value = powerManager.isInteractive
            
            // 注册广播接收器
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            
            // Until this registration succeeds, the flows keep their initial values and callbacks
            // receive nothing.
            context.registerReceiver(screenStateReceiver, filter)
            
        } catch (e: Exception) {
        }
    }
    
    /**
     * 停止监听屏幕状态变化
     */
    fun stopMonitoring() {
        try {
            context.unregisterReceiver(screenStateReceiver)
        } catch (e: Exception) {
        }
    }
    
    /**
     * 判断是否应该执行后台操作
     */
    fun shouldPerformBackgroundOperation(minScreenOnDuration: Long = 500): Boolean {
        // Whenever the last known state is non-interactive, this returns false regardless of
        // elapsed time.
        if (!_isInteractive.value) {
            return false
        }
        
        val timeSinceScreenChange = System.currentTimeMillis() - lastScreenChangeTime
        // The comparison is strictly greater, so with the default of 500 a change 500 ms ago gives
        // false and one 501 ms ago gives true; before any broadcast the stamp is 0, so this is
        // true whenever interactive.
        return timeSinceScreenChange > minScreenOnDuration
    }
    
    /**
     * 获取距离上次屏幕状态变化的毫秒数
     */
    fun getTimeSinceLastChange(): Long {
        // Before any broadcast this returns the current epoch milliseconds, since the stamp starts
        // at 0.
        return System.currentTimeMillis() - lastScreenChangeTime
    }
    
    /**
     * 注册屏幕状态变化回调
     */
    fun registerCallback(callback: ScreenStateCallback) {
        // Duplicate registrations are ignored, so a callback is notified once per change.
        if (!stateChangeCallbacks.contains(callback)) {
            stateChangeCallbacks.add(callback)
        }
    }
    
    /**
     * 取消注册屏幕状态变化回调
     */
    fun unregisterCallback(callback: ScreenStateCallback) {
        stateChangeCallbacks.remove(callback)
    }
    
    /**
     * 内部方法：触发屏幕状态改变回调
     */
    private fun onScreenStateChanged(isOn: Boolean, isUnlocked: Boolean) {
        // Callbacks run in registration order, and an exception from one is caught so the
        // remaining ones still run.
        stateChangeCallbacks.forEach { callback ->
            try {
                callback.onScreenStateChanged(isOn, isUnlocked)
            } catch (e: Exception) {
            }
        }
    }
}
