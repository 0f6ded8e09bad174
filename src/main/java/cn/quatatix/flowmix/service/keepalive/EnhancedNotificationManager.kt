/*
 * Builds and refreshes the foreground notification for a keep-alive service, showing an On/Off
 * state and the time since FlowmixApplication.appStartTime. startRealtimeStatusUpdates merges
 * three boolean StateFlows with a one-minute ticker, turns each merged value into text, and
 * reposts it under NOTIFICATION_ID. createNotificationChannel should run before any notification
 * is posted on CHANNEL_ID. startForeground posts the first notification under that same id, later
 * updates replace it, and cleanup stops the updates and removes it.
 */
package cn.quatatix.flowmix.service.keepalive

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import cn.quatatix.flowmix.FlowmixApplication
import cn.quatatix.flowmix.MainActivity
import cn.quatatix.flowmix.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 保活服务的前台通知：显示运行时长与 Flowmix 状态，每分钟刷新一次。
 */
class EnhancedNotificationManager(private val context: Context, parentScope: CoroutineScope) {

    /**
     * This scope keeps the parent's context and switches the dispatcher to IO; its Job is a child
     * of the parent's, so cleanup cancels only the notification updates.
     */
    private val scope = CoroutineScope(parentScope.coroutineContext + Job(parentScope.coroutineContext[Job]) + Dispatchers.IO)
    /**
     * The one live collector started by startRealtimeStatusUpdates; each new start cancels it
     * before replacing it, and cleanup clears it.
     */
    private var statusUpdateJob: Job? = null

    /**
     * The system service is looked up on first use rather than at construction.
     */
    private val notificationManager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    companion object {
        private const val TAG = "EnhancedNotification"
        const val CHANNEL_ID = "flowmix_keep_alive_enhanced"
        const val CHANNEL_NAME = "Flowmix 保活服务"
        /**
         * startForeground and updateNotification share this id, so each notify replaces the
         * foreground notification instead of adding a second one.
         */
        const val NOTIFICATION_ID = 1001
    }

    /**
     * Bundles one emission of the four combined sources before it is turned into text.
     */
    data class StatusData(
        val flowmixEnabled: Boolean, 
        val wsConnected: Boolean, 
        val screenInteractive: Boolean,
        val durationText: String
    )

    /**
     * Only flowmixEnabled picks the On or Off variant; duration is inserted as already formatted
     * by formatDuration.
     */
    fun generateStatusText(flowmixEnabled: Boolean, wsConnected: Boolean, screenInteractive: Boolean, duration: String): String {
        return if (flowmixEnabled) {
            "Now On · 已运行 $duration    \u15b0(*´▽`*)\u15b3"
        } else {
            "Now Off · 已运行 $duration   \u15b0(´;ω; `)\u15b3"
        }
    }

    // 将毫秒格式化为 "<1m"、"Xm"、"XhYm" 或 "XdYhZm"
    fun formatDuration(ms: Long): String {
        // Each step uses truncating integer division, so 90061000 ms gives 90061 s, 1501 min, 25 h
        // and 1 day, which prints as "1d1h1m". A negative input also yields "<1m".
        val totalSeconds = ms / 1000
        val totalMinutes = totalSeconds / 60
        val totalHours = totalMinutes / 60
        val totalDays = totalHours / 24

        return when {
            totalMinutes < 1 -> "<1m"
            totalHours < 1 -> "${totalMinutes}m"
            totalDays < 1 -> "${totalHours}h${totalMinutes % 60}m"
            else -> "${totalDays}d${totalHours % 24}h${totalMinutes % 60}m"
        }
    }

    /**
     * The launched collector runs until the job or scope is cancelled; calling this again restarts
     * it with new flows.
     */
    fun startRealtimeStatusUpdates(
        service: Service, 
        flowmixEnabledFlow: StateFlow<Boolean>, 
        webSocketConnectedFlow: StateFlow<Boolean>, 
        screenInteractiveFlow: StateFlow<Boolean>
    ) {
        // 取消之前的任务
        statusUpdateJob?.cancel()

        // 将通知更新绑定到各状态Flow，只在组合状态变化时更新通知
        statusUpdateJob = scope.launch {
            // 我们假设appStartTime是一个SystemClock.elapsedRealtime()时间点
            val startTime = FlowmixApplication.appStartTime

            // The first value is emitted immediately because combine waits until every source has
            // emitted once. The StateFlows already hold values, so the first notification update
            // happens at once instead of after a minute.
            val durationFlow = kotlinx.coroutines.flow.flow {
                // 立即发出第一个值
                emit(formatDuration(SystemClock.elapsedRealtime() - startTime))
                // 每分钟发射一次时间更新
                while (true) {
                    // delay is cancellable, so cancelling statusUpdateJob ends this otherwise
                    // endless loop.
                    delay(60000) // 60秒更新一次
                    emit(formatDuration(SystemClock.elapsedRealtime() - startTime))
                }
            }

            // 将所有状态源合并
            combine(
                flowmixEnabledFlow,
                webSocketConnectedFlow,
                screenInteractiveFlow,
                durationFlow
            ) { flowmix, ws, screen, duration ->
                // 将所有取到的值打包成一个Data Class
                StatusData(flowmix, ws, screen, duration)
            }.collect { statusData ->
                // 每当状态组合变化时，更新通知
                try {
                    // The try sits inside collect, so a failed update drops only that one value
                    // and collection continues with the next change.
                    val statusText = generateStatusText(
                        statusData.flowmixEnabled,
                        statusData.wsConnected,
                        statusData.screenInteractive,
                        statusData.durationText
                    )
                    updateNotification(service, statusText)
                } catch (e: Exception) {
                    // 更新失败时忽略，等待下一次状态变化
                }
            }
        }
    }
    fun createNotificationChannel() {
        // With IMPORTANCE_LOW and no sound, lights or vibration, the minute-by-minute reposts stay
        // silent.
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
            description = "Flowmix 保活服务，实时显示运行状态"
            setShowBadge(false)
            enableLights(false)
            enableVibration(false)
            setSound(null, null)
        }
        notificationManager.createNotificationChannel(channel)
    }

    fun createNotification(statusText: String): Notification {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across every
        // rebuild. FLAG_IMMUTABLE satisfies the mutability flag that Android 12+ requires.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // setOngoing(true) keeps the user from swiping the notification away while the service
        // runs.
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle("Flowmix")
            .setContentText(statusText)
            .setSmallIcon(R.drawable.ic_menu_wifi)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }

    fun startForeground(service: Service, statusText: String) {
        val notification = createNotification(statusText)
        try {
            // On API 34 and above, the call goes through ServiceCompat with the manifest's
            // foreground service type; below that, it uses the two-argument platform call.
            if (Build.VERSION.SDK_INT >= 34) { // Android 14
                ServiceCompat.startForeground(service, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                service.startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            // Matching by class name avoids a direct reference to a class added in API 31. The
            // exception is not rethrown in either case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e.javaClass.name == "android.app.ForegroundServiceStartNotAllowedException") {
                // 后台启动被系统拒绝，忽略
            }
        }
    }

    fun updateNotification(service: Service, statusText: String) {
        val notification = createNotification(statusText)
        // Reposting with the same id updates the existing notification in place.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    fun cleanup() {
        try {
            // Once scope is cancelled, a later startRealtimeStatusUpdates would launch into a dead
            // scope, so cleanup is final for this instance.
            statusUpdateJob?.cancel()
            statusUpdateJob = null
            scope.cancel()
            // Removes the notification even if the service leaves the foreground state without
            // removing it.
            notificationManager.cancel(NOTIFICATION_ID)
        } catch (e: Exception) {
            // 清理失败时忽略
        }
    }
}
