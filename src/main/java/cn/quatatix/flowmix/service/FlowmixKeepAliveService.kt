/*
 * Runs a foreground service that keeps the process alive and shows a notification reporting the
 * Flowmix state, the WebSocket link and the screen state. Callers start it with startService and
 * the Flowmix flag, send later flag changes through updateServiceStatus, and end it with
 * stopService. The first start that is not a status update goes foreground and sets up monitoring,
 * once per instance: a partial wake lock, screen and volume-key monitors, a tile-preference
 * listener, and the cloud sync connection with its watchdog. All of these are state flows feeding
 * CombinedStateMonitor and the notification updater, and onDestroy releases them and cancels the
 * service scope.
 */
package cn.quatatix.flowmix.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import cn.quatatix.flowmix.FlowmixApplication
import cn.quatatix.flowmix.service.keepalive.CombinedStateMonitor
import cn.quatatix.flowmix.service.keepalive.EnhancedNotificationManager
import cn.quatatix.flowmix.service.keepalive.ScreenStateMonitor
import cn.quatatix.flowmix.service.keepalive.VolumeKeyMonitor
import cn.quatatix.flowmix.service.lifecycle.BaseServiceWithLifecycle
import cn.quatatix.flowmix.storage.PreferencesManager
import cn.quatatix.flowmix.sync.CloudSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Flowmix 保活前台服务
 *
 * Shows the enhanced notification, whose text follows the Flowmix state (the tile flag), and
 * feeds its monitors (screen, volume keys, overlay, cloud sync WebSocket, wake lock) into the
 * combined state monitor; a watchdog reconnects the WebSocket while the user is signed in.
 */
class FlowmixKeepAliveService : Service() {

    companion object {
        private const val TAG = "FlowmixKeepAliveService"
        private const val EXTRA_FLOWMIX_ENABLED = "is_flowmix_enabled"
        /**
         * A start carrying this action only records the Flowmix flag; it neither goes foreground
         * nor starts monitoring.
         */
        private const val ACTION_UPDATE_STATUS = "cn.quatatix.flowmix.action.UPDATE_SERVICE_STATUS"
        private const val WAKE_LOCK_TAG = "Flowmix:KeepAlive"
        /**
         * The watchdog waits this long, one minute, before each check, so it attempts a reconnect
         * at most once a minute.
         */
        private const val WEBSOCKET_WATCHDOG_INTERVAL_MS = 60_000L

        // true 从 onCreate 到 onDestroy（useAliveFlow）
        private val serviceRunningFlow = MutableStateFlow(false)

        /**
         * 启动保活服务
         * @param isFlowmixEnabled 默认为磁贴保存的 Flowmix 状态
         */
        fun startService(context: Context, isFlowmixEnabled: Boolean = FlowmixQuickSettingsTileService.isEnabled(context)) {
            val intent = Intent(context, FlowmixKeepAliveService::class.java)
                .putExtra(EXTRA_FLOWMIX_ENABLED, isFlowmixEnabled)
            // startForegroundService obliges the service to call startForeground soon;
            // onStartCommand does this for every start that carries an intent without the update
            // action.
            ContextCompat.startForegroundService(context, intent)
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, FlowmixKeepAliveService::class.java))
        }

        /**
         * 更新运行中服务的 Flowmix 状态
         */
        fun updateServiceStatus(context: Context, isEnabled: Boolean) {
            // This is a plain start. If no instance is running, it creates one that only records
            // the flag, because update starts skip the foreground call and monitoring.
            context.startService(
                Intent(context, FlowmixKeepAliveService::class.java)
                    .setAction(ACTION_UPDATE_STATUS)
                    .putExtra(EXTRA_FLOWMIX_ENABLED, isEnabled)
            )
        }

        /**
         * Reads a flow held in the companion, so the answer covers whichever instance is currently
         * alive.
         */
        fun isRunning(): Boolean = serviceRunningFlow.value
    }

    /**
     * Main-thread scope backed by a SupervisorJob, so one failing child, such as the watchdog,
     * does not cancel the others; onDestroy cancels all of them.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val lifecycleCallbacks = object : BaseServiceWithLifecycle() {}

    /**
     * These flags are state flows so the combined monitor and the notification updater see every
     * change; the watchdog also reads wsConnectedFlow.
     */
    private val flowmixEnabledFlow = MutableStateFlow(false)
    private val wsConnectedFlow = MutableStateFlow(false)
    private val overlayActiveFlow = MutableStateFlow(false)
    private val wakeLockActiveFlow = MutableStateFlow(false)

    val isFlowmixEnabled: Boolean
        get() = flowmixEnabledFlow.value

    private val enhancedNotificationManager = EnhancedNotificationManager(this, serviceScope)
    private val screenStateMonitor = ScreenStateMonitor(this)
    private val volumeKeyMonitor = VolumeKeyMonitor(this, serviceScope)
    private val combinedStateMonitor = CombinedStateMonitor(serviceScope)
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Guards startKeepAliveMonitoring so that repeated starts of one instance neither take a
     * second wake lock nor register the monitors twice.
     */
    private var isMonitoring = false

    // Every change of Flowmix (app, tile, watch) is written to the tile flag.
    private val tileStateListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        flowmixEnabledFlow.value = FlowmixQuickSettingsTileService.isEnabled(this)
    }

    private val volumeChangeCallback = object : VolumeKeyMonitor.VolumeChangeCallback {
        override fun onVolumeChanged() {
            // Every volume-key change is reported to the toggle manager as a change of the music
            // stream.
            FlowmixToggleManager.onSystemVolumeChanged(AudioManager.STREAM_MUSIC)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Hands serviceRunningFlow to the lifecycle helper before the created trigger, so the
        // trigger applies to that flow.
        lifecycleCallbacks.useAliveFlow(serviceRunningFlow)
        lifecycleCallbacks.triggerOnCreated()
        // The channel exists before any start tries to post the foreground notification.
        enhancedNotificationManager.createNotificationChannel()
    }

    /**
     * Without an intent the system restarted the service; a status update only changes the state.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An explicit extra wins, an intent without the extra keeps the current value, and a null
        // intent reads the tile flag. For example, an update carrying false sets false, while a
        // start without the extra leaves the flag as it was.
        flowmixEnabledFlow.value = intent?.getBooleanExtra(EXTRA_FLOWMIX_ENABLED, isFlowmixEnabled)
            ?: FlowmixQuickSettingsTileService.isEnabled(this)
        when {
            intent == null -> serviceScope.launch {
                // Tells the restart handler whether the accessibility overlay is running and
                // whether notifications are allowed.
                handleServiceRestart(
                    FlowmixAccessibilityService.isRunning().value,
                    NotificationHelper(this@FlowmixKeepAliveService).notificationManager().areNotificationsEnabled()
                )
            }
            // Covers normal starts; the update action matches neither branch, so it only changes
            // the flag above.
            intent.action != ACTION_UPDATE_STATUS -> {
                enhancedNotificationManager.startForeground(this, currentStatusText())
                startKeepAliveMonitoring()
            }
        }
        // Runs on every start, update starts included.
        serviceScope.launch { onStartCommand() }
        // START_STICKY asks the system to recreate the service after it is killed; that restart
        // arrives with the null intent handled above.
        return START_STICKY
    }

    override fun onDestroy() {
        lifecycleCallbacks.triggerOnDestroyed()
        // Uses the same preference file that the tile writes and that monitoring registered the
        // listener on.
        getSharedPreferences("flowmix_tile_prefs", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(tileStateListener)
        screenStateMonitor.stopMonitoring()
        volumeKeyMonitor.stopMonitoring()
        enhancedNotificationManager.cleanup()
        // Cancelling the scope ends the watchdog loop, the connection observer and the
        // notification updates launched in it.
        serviceScope.cancel()
        // The lock is not reference counted, so this one release frees it.
        wakeLock?.release()
        wakeLockActiveFlow.value = false
        super.onDestroy()
    }

    /**
     * Uptime is measured with elapsedRealtime from FlowmixApplication.appStartTime, so it keeps
     * counting through deep sleep.
     */
    private fun currentStatusText(): String = enhancedNotificationManager.generateStatusText(
        isFlowmixEnabled,
        wsConnectedFlow.value,
        screenStateMonitor.isInteractive.value,
        enhancedNotificationManager.formatDuration(SystemClock.elapsedRealtime() - FlowmixApplication.appStartTime)
    )

    internal fun createNotification(): Notification = enhancedNotificationManager.createNotification(currentStatusText())

    internal fun startForegroundWithType(notification: Notification) {
        // Uses the special-use foreground type and the notification id that the enhanced
        // notification manager keeps updating.
        ServiceCompat.startForeground(this, EnhancedNotificationManager.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
    }

    /**
     * 启动保活监控（每个服务实例一次）：唤醒锁、屏幕、音量键、悬浮窗、WebSocket 与 Flowmix 状态
     */
    internal fun startKeepAliveMonitoring() {
        if (isMonitoring) return
        isMonitoring = true
        // Volume keys reach the toggle manager's volume handling, which needs it set up.
        val startedWithoutApp = !FlowmixToggleManager.isInitialized()
        // startedWithoutApp is read before this call, so it records whether the app had already
        // set up the manager.
        FlowmixToggleManager.initialize(applicationContext)
        // A process started without the main screen (boot, job, system restart) takes the
        // invisible background up again.
        if (startedWithoutApp && PreferencesManager(this).isInvisibleBackgroundEnabled()) {
            // Restores the invisible background with the Flowmix flag from this start.
            serviceScope.launch { FlowmixToggleManager.restoreInvisibleBackgroundMode(isFlowmixEnabled) }
        }

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Partial wake lock with no timeout; it is held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply {
            setReferenceCounted(false)
            acquire()
        }
        wakeLockActiveFlow.value = true

        screenStateMonitor.startMonitoring()
        volumeKeyMonitor.registerCallback(volumeChangeCallback)
        volumeKeyMonitor.startMonitoring()
        // From here on, a tile-flag change from any source reaches flowmixEnabledFlow.
        getSharedPreferences("flowmix_tile_prefs", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(tileStateListener)

        serviceScope.launch { initializeCombinedStateMonitor(overlayActiveFlow) }
        // Launched, so the application's start-up has created the app's one manager first.
        serviceScope.launch {
            val syncManager = CloudSyncManager.getInstance(applicationContext, serviceScope)
            // The connection observer runs as a child coroutine, so it keeps running while the
            // watchdog loop below never returns.
            launch { observeWsConnection(syncManager, wsConnectedFlow) }
            runWebSocketWatchdog(syncManager)
        }

        // Every input is a state flow; the running flag and screen interactivity are owned outside
        // this method.
        combinedStateMonitor.startMonitoring(
            serviceRunningFlow,
            wakeLockActiveFlow,
            wsConnectedFlow,
            screenStateMonitor.isInteractive,
            overlayActiveFlow
        )
        // The notification text follows the Flowmix flag, the connection state and the screen
        // state.
        enhancedNotificationManager.startRealtimeStatusUpdates(this, flowmixEnabledFlow, wsConnectedFlow, screenStateMonitor.isInteractive)
    }

    /**
     * Token 与 WebSocket 看门狗：已登录而连接未认证时，刷新 Token、重置同步状态并重新连接
     */
    private suspend fun runWebSocketWatchdog(syncManager: CloudSyncManager) {
        // Loops until the service scope is cancelled; delay is where the cancellation takes
        // effect.
        while (true) {
            delay(WEBSOCKET_WATCHDOG_INTERVAL_MS)
            // Acts only for a signed-in user whose socket is down. For example, signed in and
            // disconnected at a check, it ensures the socket and then runs a full connection
            // check; signed out, it does nothing.
            if (syncManager.authManager.isLoggedIn.value && !wsConnectedFlow.value) {
                ensureWebSocketActive(syncManager.logtoAuthManager, syncManager)
                syncManager.performFullConnectionCheck()
            }
        }
    }
}
