/*
 * Holds one app-wide manager that starts, stops and tracks FlowmixKeepAliveService and exposes its
 * running state and the Flowmix flag as StateFlows. Start, stop, update and health-check work is
 * launched on a Main-dispatcher scope with a SupervisorJob, so callers return before that work
 * runs, and one failing child does not cancel the others. On creation it records whether the
 * service is running and restarts it if it is down while either saved flag is set. cleanup cancels
 * the scope, after which these launches no longer run.
 */
package cn.quatatix.flowmix.service

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import cn.quatatix.flowmix.service.keepalive.EnhancedNotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 服务管理器 - 管理保活服务的生命周期和状态
 */
@SuppressLint("StaticFieldLeak")
class ServiceManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "ServiceManager"

        @Volatile
        private var INSTANCE: ServiceManager? = null

        fun getInstance(context: Context): ServiceManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ServiceManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    // 服务状态管理
    private val _isKeepAliveServiceRunning = MutableStateFlow(false)
    /**
     * These flows hold what this manager last set or observed, not a live query of the service.
     */
    val isKeepAliveServiceRunning: StateFlow<Boolean> = _isKeepAliveServiceRunning.asStateFlow()

    private val _isFlowmixEnabled = MutableStateFlow(false)
    val isFlowmixEnabled: StateFlow<Boolean> = _isFlowmixEnabled.asStateFlow()

    private val notificationHelper = NotificationHelper(context)

    /**
     * With Dispatchers.Main, the preference reads and service calls inside these launches run on
     * the main thread.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * This value is set synchronously, before the asynchronous restore check launched next.
     */
    init {
        // 初始化时检查服务状态
        _isKeepAliveServiceRunning.value = FlowmixKeepAliveService.isRunning()

        // 检查并恢复服务状态
        checkAndRestoreServiceIfNeeded()
    }

    /**
     * 检查并恢复服务状态（异步处理）
     */
    private fun checkAndRestoreServiceIfNeeded() {
        serviceScope.launch {
            try {
                val keepAliveRunning = FlowmixKeepAliveService.isRunning()
                if (!keepAliveRunning) {
                    // 检查用户之前是否启用过服务
                    val flowmixPrefs = context.getSharedPreferences("flowmix_tile_prefs", Context.MODE_PRIVATE)
                    val wasEnabled = flowmixPrefs.getBoolean("flowmix_enabled", false)

                    val settingsPrefs = context.getSharedPreferences("flowmix_prefs", Context.MODE_PRIVATE)
                    val wasInvisibleModeEnabled = settingsPrefs.getBoolean("invisible_background_enabled", false)

                    // Only flowmix_enabled is passed on, so with just invisible mode saved the
                    // service starts with isFlowmixEnabled false.
                    if (wasEnabled || wasInvisibleModeEnabled) {
                        // 如果有任一功能启用过，都重启服务
                        startKeepAliveService(wasEnabled)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 检查服务健康状态（异步处理）
     */
    fun checkServiceHealth() {
        serviceScope.launch {
            val keepAliveRunning = FlowmixKeepAliveService.isRunning()

            // Nothing happens unless the observed state differs from the stored one, so a service
            // already recorded as stopped is not restarted by later health checks.
            if (_isKeepAliveServiceRunning.value != keepAliveRunning) {
                _isKeepAliveServiceRunning.value = keepAliveRunning

                if (!keepAliveRunning) {
                    // 检查用户是否之前启用过服务
                    val flowmixPrefs = context.getSharedPreferences("flowmix_tile_prefs", Context.MODE_PRIVATE)
                    val wasEnabled = flowmixPrefs.getBoolean("flowmix_enabled", false)

                    val settingsPrefs = context.getSharedPreferences("flowmix_prefs", Context.MODE_PRIVATE)
                    val wasInvisibleModeEnabled = settingsPrefs.getBoolean("invisible_background_enabled", false)

                    if (wasEnabled || wasInvisibleModeEnabled) {
                        startKeepAliveService(wasEnabled)
                    } else {
                        // When neither saved flag is set, only a debug log is written.
                        Log.d(TAG, "\u68c0\u6d4b\u5230\u670d\u52a1\u5df2\u505c\u6b62\uff0c\u4f46\u7528\u6237\u672a\u542f\u7528\u8fc7\u670d\u52a1\uff0c\u4e0d\u81ea\u52a8\u6062\u590d")
                    }
                }
            }
        }
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        serviceScope.cancel()
    }

    /**
     * 获取服务统计信息
     */
    fun getServiceStats(): ServiceStats {
        // notificationsEnabled is queried live, while the other two fields come from the stored
        // flows.
        return ServiceStats(
            isKeepAliveServiceRunning = _isKeepAliveServiceRunning.value,
            isFlowmixEnabled = _isFlowmixEnabled.value,
            notificationsEnabled = notificationHelper.notificationManager().areNotificationsEnabled()
        )
    }

    /**
     * 启动保活服务（异步处理）
     */
    fun startKeepAliveService(isFlowmixEnabled: Boolean) {
        serviceScope.launch {
            try {
                FlowmixKeepAliveService.startService(context, isFlowmixEnabled)
                // The running flag becomes true once startService returns without throwing; a
                // throw sets it false and leaves isFlowmixEnabled unchanged.
                _isKeepAliveServiceRunning.value = true
                _isFlowmixEnabled.value = isFlowmixEnabled
            } catch (e: Exception) {
                Log.e(TAG, "启动保活服务失败", e)
                _isKeepAliveServiceRunning.value = false
            }
        }
    }

    /**
     * 停止保活服务（异步处理）
     */
    fun stopKeepAliveService() {
        serviceScope.launch {
            try {
                FlowmixKeepAliveService.stopService(context)
                _isKeepAliveServiceRunning.value = false
                // Stopping also clears the Flowmix flag and cancels the notification with
                // EnhancedNotificationManager.NOTIFICATION_ID.
                _isFlowmixEnabled.value = false

                // 清除通知
                notificationHelper.notificationManager().cancel(EnhancedNotificationManager.NOTIFICATION_ID)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 更新Flowmix状态（异步处理）
     */
    fun updateFlowmixStatus(isEnabled: Boolean) {
        serviceScope.launch {
            try {
                // The local flag changes even when the service is down; the service is told only
                // when this manager has it recorded as running.
                _isFlowmixEnabled.value = isEnabled

                // 如果保活服务正在运行，更新其状态
                if (_isKeepAliveServiceRunning.value) {
                    FlowmixKeepAliveService.updateServiceStatus(context, isEnabled)
                }
            } catch (e: Exception) {
            }
        }
    }
}
