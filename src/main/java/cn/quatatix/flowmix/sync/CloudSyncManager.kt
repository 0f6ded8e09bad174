/*
 * Keeps locally stored per-device audio configs and a cloud copy in step over an authenticated
 * WebSocket, and keeps that socket's token fresh. Construction registers the manager as the
 * socket's message listener and gives the socket a token-refresh callback. It also launches
 * long-lived collectors on socket state, on the login/token/auth-info gate and on local config
 * changes, and adds a process lifecycle observer. Server messages arrive through the listener
 * overrides: full cloud sets are merged into local storage, single remote updates are applied only
 * when newer, and token or auth failures retry with exponential backoff. Coroutines in the given
 * scope share mutable flags and counters, and UI state is published through syncStatus,
 * errorMessage, latency and connectionState.
 */
package cn.quatatix.flowmix.sync

import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import cn.quatatix.flowmix.auth.AuthManager
import cn.quatatix.flowmix.auth.LogtoAuthManager
import cn.quatatix.flowmix.data.AuthFailedMessage
import cn.quatatix.flowmix.data.AuthInfo
import cn.quatatix.flowmix.data.AuthSuccessMessage
import cn.quatatix.flowmix.data.ClientInfo
import cn.quatatix.flowmix.data.CloudConfigMessage
import cn.quatatix.flowmix.data.CloudDeviceConfigCollection
import cn.quatatix.flowmix.data.CloudSyncStatus
import cn.quatatix.flowmix.data.ConfigUpdatedMessage
import cn.quatatix.flowmix.data.ErrorMessage
import cn.quatatix.flowmix.data.GetCloudConfigMessage
import cn.quatatix.flowmix.data.SyncFailedMessage
import cn.quatatix.flowmix.data.SyncSuccessMessage
import cn.quatatix.flowmix.data.SyncToCloudMessage
import cn.quatatix.flowmix.data.TokenExpiredMessage
import cn.quatatix.flowmix.data.TokenExpiringSoonMessage
import cn.quatatix.flowmix.data.TokenRefreshSuccessMessage
import cn.quatatix.flowmix.data.TokenUpdatedByOtherDeviceMessage
import cn.quatatix.flowmix.data.WebSocketState
import cn.quatatix.flowmix.network.NetworkManager
import cn.quatatix.flowmix.storage.DeviceConfigManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import cn.quatatix.flowmix.data.DeviceConfigList
import cn.quatatix.flowmix.service.FlowmixToggleManager

/**
 * syncCompletionCallback is told the outcome from applyCloudConfigToLocal, from both empty-cloud
 * branches of onCloudConfig, and from onConfigUpdated when the current audio device changed; it
 * may be null, and every call site uses a safe call.
 */
class CloudSyncManager(
    private val context: Context,
    internal val authManager: AuthManager,
    internal val deviceConfigManager: DeviceConfigManager,
    internal val scope: CoroutineScope,
    internal val syncCompletionCallback: SyncCompletionCallback? = null,
) : WebSocketMessageListener {
    /**
     * Shares the manager's scope, so the socket's coroutines last as long as that scope does.
     */
    internal val webSocketManager = WebSocketManagerRobust(context, scope)
    /**
     * Starts OFFLINE and keeps that value until a socket-state or gate emission, or one of the
     * methods below, changes it.
     */
    internal val _syncStatus = MutableStateFlow(CloudSyncStatus.OFFLINE)
    /**
     * The initializer also launches collectSyncStatus on the flow once. Property initializers run
     * before the init block, so this collector starts before the socket listener is set.
     */
    val syncStatus: StateFlow<CloudSyncStatus> =
        _syncStatus.asStateFlow().also { flow ->
            scope.launch {
                flow.collectSyncStatus()
            }
        }
    val latency: StateFlow<Long?> = webSocketManager.latency
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    /**
     * A getter rather than a stored value, so every read goes straight to the socket manager's
     * flow.
     */
    val connectionState: StateFlow<WebSocketState>
        get() = webSocketManager.connectionState
    /**
     * True only while syncLocalToCloud or applyCloudConfigToLocal runs; both clear it in finally,
     * so an exception cannot leave it set.
     */
    internal var isSyncing = false
    /**
     * Every failed refresh path increments this before calling getNextRetryDelay, and every
     * successful refresh resets it to 0, so it sets the backoff length.
     */
    internal var tokenRefreshFailureCount = 0
    /**
     * Set while cloud data is written into the local store. applyCloudConfigToLocal clears it at
     * once, while onConfigUpdated clears it 100 ms after finishing.
     */
    internal var isProcessingCloudUpdate = false
    internal var lastLocalUpdateTime = 0L
    /**
     * Updated only after a successful send to the cloud or a successful or skipped apply of cloud
     * data.
     */
    private var lastCloudSyncTime = 0L
    /**
     * 1000 ms; in this class it is only reported by getSyncStatusInfo.
     */
    internal val syncDebounceDelay = 1000L
    internal var lastSyncAttemptTime = 0L
    internal val SYNC_TIMEOUT = 5000L
    internal val logtoAuthManager = LogtoAuthManager.getInstance(context)
    internal val appStartTime = System.currentTimeMillis()
    /**
     * 20 * 1000 ms gives a 20,000 ms window measured from appStartTime.
     */
    internal val COLD_START_GRACE_PERIOD = 20 * 1000L
    internal var lastBackgroundTime = 0L
    internal var lastSyncingStartTime = 0L
    /**
     * Backoff starts at 5,000 ms, and MAX_RETRY_DELAY_MS caps it at 3,600,000 ms, which is one
     * hour.
     */
    private val INITIAL_RETRY_DELAY_MS = 5000L
    private val MAX_RETRY_DELAY_MS = 3600000L
    /**
     * Passed to refreshToken in startCloudSync when fetching the token used to open a connection.
     */
    internal val MIN_TOKEN_REMAINING_MINUTES = 30
    private val lifecycleObserver = CloudSyncLifecycleObserver(this)
    /**
     * Stays null until setCurrentAudioDeviceIdCallback runs; until then the current audio device
     * reads as null.
     */
    private var getCurrentAudioDeviceIdCallback: (() -> String?)? = null

    init {
        // Without this, none of the overrides below would receive server messages.
        webSocketManager.setMessageListener(this)
        // Any exception from the refresh is turned into a null token, so the socket manager
        // receives null instead of a thrown error.
        webSocketManager.setTokenRefreshCallback {
            try {
                logtoAuthManager.refreshToken()
            } catch (e: Exception) {
                null
            }
        }
        // A one-time check at construction: a logged-in user whose token is not yet ready gets it
        // initialized. Later changes are handled by the combine collector below.
        scope.launch {
            val isLoggedIn = authManager.isLoggedIn.value
            val isTokenReady = logtoAuthManager.isTokenReady.value

            if (isLoggedIn && !isTokenReady) {
                try {
                    logtoAuthManager.initializeToken()
                } catch (e: Exception) {
                    // Token initialization failures are retried by the later refresh paths
                }
            }
        }
        scope.launch {
            webSocketManager.connectionState.collect(ConnectionStateCollector(this@CloudSyncManager))
        }
        scope.launch {
            // combine emits again whenever any of the three inputs changes, so onSyncGate always
            // receives the latest login flag, token readiness and auth info together.
            combine(
                authManager.isLoggedIn,
                logtoAuthManager.isTokenReady,
                authManager.authInfo,
            ) { isLoggedIn, isTokenReady, authInfo ->
                Triple(isLoggedIn, isTokenReady, authInfo)
            }.collect { (isLoggedIn, isTokenReady, authInfo) -> onSyncGate(isLoggedIn, isTokenReady, authInfo) }
        }
        scope.launch {
            // Every new local config collection, including the value current at subscription, is
            // passed to LocalChangeCollector.
            deviceConfigManager.deviceConfigs.collect(LocalChangeCollector(this@CloudSyncManager))
        }
        // Registered on the whole app process, so background time is measured from the process going
        // to the background, not from a single activity stopping.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
    }

    /**
     * Uses the largest unit that fits, with truncating division: 5,400,000 ms gives 1 hour, 90,000
     * ms gives 1 minute and 4,500 ms gives 4 seconds.
     */
    internal fun formatDelay(delayMs: Long): String =
        when {
            delayMs >= 3600000L -> "${delayMs / 3600000}小时"
            delayMs >= 60000L -> "${delayMs / 60000}分钟"
            else -> "${delayMs / 1000}秒"
        }

    // Exponential backoff: the exponent is capped at 20, the result at MAX_RETRY_DELAY_MS
    internal fun getNextRetryDelay(): Long {
        // Callers increment the counter first, so the first retry waits 5,000 × 2 = 10,000 ms and
        // the third waits 40,000 ms. At count 10 the value is 5,120,000, which is capped to
        // 3,600,000. The exponent cap of 20 keeps the shift far below Long's 63-bit limit.
        val retryDelay = INITIAL_RETRY_DELAY_MS * (1L shl tokenRefreshFailureCount.coerceAtMost(20))
        return if (retryDelay > MAX_RETRY_DELAY_MS) MAX_RETRY_DELAY_MS else retryDelay
    }

    /**
     * Also clears the SYNCING start time that manualSync records, marking the request as finished.
     */
    internal fun setSyncedStatus() {
        _syncStatus.value = CloudSyncStatus.SYNCED
        lastSyncingStartTime = 0L
    }

    /**
     * An already authenticated socket is not reconnected; it only re-requests the cloud config.
     */
    internal suspend fun startCloudSync(authInfo: AuthInfo) {
        if (webSocketManager.connectionState.value == WebSocketState.AUTHENTICATED) {
            manualSync()
            return
        }

        val clientInfo = ClientInfo(version = getAppVersion(), deviceId = getDeviceId())
        val token = logtoAuthManager.refreshToken(false, MIN_TOKEN_REMAINING_MINUTES)
        // With no token, this retries every 3 s for as long as the user stays logged in. Each
        // retry reads the current authInfo, not the argument, so a logout or account change takes
        // effect.
        if (token == null) {
            _syncStatus.value = CloudSyncStatus.ERROR
            _errorMessage.value = "认证失败，正在重试..."
            scope.launch {
                delay(3000L)
                if (authManager.isLoggedIn.value) {
                    val currentAuthInfo = authManager.authInfo.value
                    if (currentAuthInfo != null) {
                        startCloudSync(currentAuthInfo)
                    }
                }
            }
            return
        }

        // Reconnect attempts are reset before connecting, so an earlier run of failures does not
        // limit this new connection.
        webSocketManager.resetReconnectAttempts()
        webSocketManager.connect(token, clientInfo)
    }

    internal fun stopCloudSync() {
        webSocketManager.disconnect()
        _syncStatus.value = CloudSyncStatus.OFFLINE
    }

    /**
     * Returns silently, leaving the status untouched, when there is no QQ number or the socket is
     * not authenticated.
     */
    internal suspend fun syncLocalToCloud(config: DeviceConfigList) {
        val qqNumber = authManager.getCurrentQQ() ?: return

        if (webSocketManager.connectionState.value != WebSocketState.AUTHENTICATED) {
            return
        }

        isSyncing = true
        // SYNCING stays after a successful send; onSyncSuccess or onSyncFailed later replaces it.
        _syncStatus.value = CloudSyncStatus.SYNCING

        try {
            val cloudCollection =
                CloudDeviceConfigCollection.fromLocalCollection(
                    qqNumber,
                    config,
                )

            val deviceId = getDeviceId()
            val message = SyncToCloudMessage(data = cloudCollection, deviceId = deviceId)

            val success = webSocketManager.sendMessage(message)
            if (!success) {
                _errorMessage.value = "同步到云端失败"
                _syncStatus.value = CloudSyncStatus.ERROR
            } else {
                lastCloudSyncTime = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            _errorMessage.value = "同步异常: ${e.message}"
            _syncStatus.value = CloudSyncStatus.ERROR
        } finally {
            isSyncing = false
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * Reconciles the displayed status with the socket state. An authenticated socket that still
     * shows OFFLINE, ERROR or CONNECTING becomes IDLE with the error cleared, while SYNCING,
     * SYNCED and IDLE are kept.
     */
    fun forceRefreshUiState() {
        val wsState = webSocketManager.connectionState.value
        val syncState = syncStatus.value

        when (wsState) {
            WebSocketState.AUTHENTICATED -> {
                when (syncState) {
                    CloudSyncStatus.OFFLINE,
                    CloudSyncStatus.ERROR,
                    CloudSyncStatus.CONNECTING,
                    -> {
                        _errorMessage.value = null
                        _syncStatus.value = CloudSyncStatus.IDLE
                    }

                    else -> {
                    }
                }
            }

            WebSocketState.CONNECTING,
            WebSocketState.RECONNECTING,
            -> {
                if (syncState != CloudSyncStatus.CONNECTING) {
                    _syncStatus.value = CloudSyncStatus.CONNECTING
                }
            }

            WebSocketState.DISCONNECTED,
            WebSocketState.ERROR,
            -> {
                // An existing ERROR is kept, so a disconnect does not hide the error that caused
                // it.
                if (syncState != CloudSyncStatus.ERROR && syncState != CloudSyncStatus.OFFLINE) {
                    _syncStatus.value = CloudSyncStatus.OFFLINE
                }
            }

            else -> {
            }
        }
    }

    /**
     * Each elapsed value is measured from now. A timestamp still at 0 therefore shows the full
     * epoch time in milliseconds as elapsed.
     */
    fun getSyncStatusInfo(): String {
        val currentTime = System.currentTimeMillis()
        val configs = deviceConfigManager.deviceConfigs.value
        val connectionState = webSocketManager.connectionState.value
        val syncStatus = _syncStatus.value

        val statusInfo =
            """
            同步状态信息:
            - WebSocket状态: $connectionState
            - 云端同步状态: $syncStatus
            - 正在同步: $isSyncing
            - 正在处理云端更新: $isProcessingCloudUpdate
            - 上次本地更新时间: $lastLocalUpdateTime (${currentTime - lastLocalUpdateTime}ms前)
            - 上次云端同步时间: $lastCloudSyncTime (${currentTime - lastCloudSyncTime}ms前)
            - 上次同步尝试时间: $lastSyncAttemptTime (${currentTime - lastSyncAttemptTime}ms前)
            - 当前本地配置数量: ${configs.configs.size}
            - 当前本地更新时间: ${configs.lastUpdated}
            - 防抖延迟: ${syncDebounceDelay}ms
        """.trimIndent()

        return statusInfo
    }

    /**
     * Only requests the full cloud set; the reply is handled in onCloudConfig, which moves the
     * status out of SYNCING. Nothing happens unless the socket is authenticated.
     */
    suspend fun manualSync() {
        val currentState = webSocketManager.connectionState.value
        if (currentState == WebSocketState.AUTHENTICATED) {
            _syncStatus.value = CloudSyncStatus.SYNCING
            lastSyncingStartTime = System.currentTimeMillis()
            if (!webSocketManager.sendMessage(GetCloudConfigMessage())) {
                _errorMessage.value = "获取云端配置失败"
                _syncStatus.value = CloudSyncStatus.ERROR
            }
        }
    }

    /**
     * A socket that is not authenticated is reconnected with a token refreshed by how long the app
     * stayed in background; an authenticated one only has its token refreshed when close to expiry.
     */
    suspend fun performFullConnectionCheck() {
        if (webSocketManager.connectionState.value == WebSocketState.AUTHENTICATED) {
            refreshWebSocketToken()
        } else {
            // A lastBackgroundTime of 0 means no background time was recorded, so the elapsed time
            // is treated as 0.
            val timeSinceBackground = if (lastBackgroundTime > 0) System.currentTimeMillis() - lastBackgroundTime else 0L
            restoreAfterBackground(timeSinceBackground, lifecycleObserver)
        }
    }

    fun setCurrentAudioDeviceIdCallback(callback: () -> String?) {
        getCurrentAudioDeviceIdCallback = callback
    }

    private fun getCurrentAudioDeviceId(): String? = getCurrentAudioDeviceIdCallback?.invoke()

    /**
     * Returns every flag, counter and error to the start state and shows IDLE without touching the
     * socket.
     */
    fun resetSyncState() {
        isSyncing = false
        isProcessingCloudUpdate = false
        lastSyncAttemptTime = 0L
        tokenRefreshFailureCount = 0
        _errorMessage.value = null
        _syncStatus.value = CloudSyncStatus.IDLE
    }

    override fun onAuthSuccess(message: AuthSuccessMessage?) {
    }

    /**
     * There are three cases. A non-empty cloud set is merged into local storage. An empty cloud
     * set with local data pushes the local data up. Both empty simply counts as synced.
     */
    override fun onCloudConfig(message: CloudConfigMessage) {
        scope.launch {
            val cloudConfigs = message.data
            val localConfigs = deviceConfigManager.deviceConfigs.value

            when {
                cloudConfigs.configs.isNotEmpty() -> {
                    if (applyCloudConfigToLocal(cloudConfigs)) {
                        setSyncedStatus()
                    } else {
                        _syncStatus.value = CloudSyncStatus.ERROR
                    }
                }

                localConfigs.configs.isNotEmpty() -> {
                    syncLocalToCloud(localConfigs)
                    // shouldApplyToCurrentDevice is false here because the cloud sent an empty set.
                    syncCompletionCallback?.onSyncCompleted(success = true, shouldApplyToCurrentDevice = false)
                }

                else -> {
                    setSyncedStatus()
                    syncCompletionCallback?.onSyncCompleted(success = true, shouldApplyToCurrentDevice = false)
                }
            }
        }
    }

    override fun onSyncSuccess(message: SyncSuccessMessage) {
        setSyncedStatus()
    }

    /**
     * A failure whose text contains "not newer" in any case is treated as synced, not shown as an
     * error.
     */
    override fun onSyncFailed(message: SyncFailedMessage) {
        if (message.message.contains("not newer", true)) {
            setSyncedStatus()
        } else {
            _syncStatus.value = CloudSyncStatus.ERROR
            _errorMessage.value = "同步失败: ${message.message}"
        }
    }

    /**
     * Updates whose sourceDeviceId equals this device's ANDROID_ID are ignored, so the device does
     * not re-apply its own changes.
     */
    override fun onConfigUpdated(message: ConfigUpdatedMessage) {
        val currentDeviceId = getDeviceId()
        if (message.data.sourceDeviceId == currentDeviceId) {
            return
        }

        scope.launch {
            try {
                isProcessingCloudUpdate = true
                val currentConfig = deviceConfigManager.getDeviceConfig(message.data.audioDeviceId)
                val cloudConfig = message.data.config

                // The cloud config is written only when no local config exists for that audio
                // device or its lastUpdated is strictly newer. Equal timestamps keep the local
                // config.
                if (currentConfig != null && cloudConfig.lastUpdated <= currentConfig.lastUpdated) {
                } else {
                    val success = deviceConfigManager.updateSingleDeviceConfig(cloudConfig)
                    if (success) {
                        lastCloudSyncTime = System.currentTimeMillis()
                        val currentAudioDeviceId = getCurrentAudioDeviceId()
                        // The running effect is re-applied only when the updated audio device is
                        // the one currently in use; other devices are just stored.
                        if (message.data.audioDeviceId != currentAudioDeviceId) {
                            Log.d(
                                TAG,
                                "更新的是其他音频设备配置，无需应用到当前设备 (更新设备: ${message.data.audioDeviceId}, 当前设备: $currentAudioDeviceId)",
                            )
                        } else {
                            syncCompletionCallback?.onSyncCompleted(
                                success = true,
                                shouldApplyToCurrentDevice = true,
                            )
                        }
                    } else {
                        Log.e(
                            TAG,
                            "更新设备 ${message.data.audioDeviceId} 的配置失败",
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "处理配置更新失败", e)
            } finally {
                // Cleared in a separate coroutine, so the flag stays true for another 100 ms after
                // the store write and the error handling finish.
                scope.launch {
                    delay(100)
                    isProcessingCloudUpdate = false
                }
            }
        }
    }

    override fun onError(message: ErrorMessage) {
        // Only error WS_001 whose message mentions "Token" in any case starts a backoff retry;
        // every other error just shows the server's message.
        if (message.error == "WS_001" && message.message.contains("Token", ignoreCase = true)) {
            tokenRefreshFailureCount++
            val retryDelay = getNextRetryDelay()
            _syncStatus.value = CloudSyncStatus.ERROR
            _errorMessage.value = "Token验证失败，${formatDelay(retryDelay)}后重试"
            scope.launch {
                retryTokenRefresh(retryDelay)
            }
        } else {
            _syncStatus.value = CloudSyncStatus.ERROR
            _errorMessage.value = message.message
        }
    }

    /**
     * On a null token or an exception it waits the backoff and calls itself again while logged in,
     * so delays double up to the one-hour cap. Unlike onTokenExpired, the status is left
     * unchanged.
     */
    override fun onTokenExpiringSoon(message: TokenExpiringSoonMessage) {
        scope.launch {
            try {
                val newToken = logtoAuthManager.refreshToken()
                if (newToken != null) {
                    tokenRefreshFailureCount = 0
                    webSocketManager.refreshToken(newToken)
                } else {
                    tokenRefreshFailureCount++
                    val retryDelay = getNextRetryDelay()
                    delay(retryDelay)
                    if (authManager.isLoggedIn.value) {
                        onTokenExpiringSoon(message)
                    }
                }
            } catch (e: Exception) {
                tokenRefreshFailureCount++
                val retryDelay = getNextRetryDelay()
                delay(retryDelay)
                if (authManager.isLoggedIn.value) {
                    onTokenExpiringSoon(message)
                }
            }
        }
    }

    /**
     * If the socket will not accept the new token, this falls back to a full reconnect through
     * startCloudSync with reconnect attempts reset.
     */
    override fun onTokenExpired(message: TokenExpiredMessage) {
        scope.launch {
            try {
                val newToken = logtoAuthManager.refreshToken()
                if (newToken != null) {
                    tokenRefreshFailureCount = 0
                    val success = webSocketManager.refreshToken(newToken)
                    if (success) {
                    } else {
                        val authInfo = authManager.authInfo.value
                        if (authInfo != null) {
                            webSocketManager.resetReconnectAttempts()
                            startCloudSync(authInfo)
                        } else {
                            _errorMessage.value = "Token已过期，正在重试连接..."
                        }
                    }
                } else {
                    tokenRefreshFailureCount++
                    val retryDelay = getNextRetryDelay()
                    val delayFormatted = formatDelay(retryDelay)
                    _syncStatus.value = CloudSyncStatus.ERROR
                    _errorMessage.value = "Token刷新失败，${delayFormatted}后重试"
                    delay(retryDelay)
                    if (authManager.isLoggedIn.value) {
                        onTokenExpired(message)
                    }
                }
            } catch (e: Exception) {
                tokenRefreshFailureCount++
                val retryDelay = getNextRetryDelay()
                _syncStatus.value = CloudSyncStatus.ERROR
                _errorMessage.value = "Token刷新异常，${formatDelay(retryDelay)}后重试"
                delay(retryDelay)
                if (authManager.isLoggedIn.value) {
                    onTokenExpired(message)
                }
            }
        }
    }

    override fun onTokenRefreshSuccess(message: TokenRefreshSuccessMessage) {
        tokenRefreshFailureCount = 0
    }

    /**
     * Shows CONNECTING at once, then tries to recover in a coroutine. Missing network sets ERROR
     * and stops without retrying, and so does an exception.
     */
    override fun onAuthFailed(message: AuthFailedMessage) {
        _syncStatus.value = CloudSyncStatus.CONNECTING
        _errorMessage.value = "认证失败，正在尝试恢复连接..."
        scope.launch {
            try {
                if (!NetworkManager.isNetworkAvailable(context)) {
                    _syncStatus.value = CloudSyncStatus.ERROR
                    _errorMessage.value = "网络未连接，请检查网络设置"
                    return@launch
                }

                // Waits 1 s before asking for a new token.
                delay(1000)

                val newToken = logtoAuthManager.refreshToken()
                if (newToken != null) {
                    tokenRefreshFailureCount = 0
                    var authInfo = authManager.authInfo.value

                    // If the auth info is gone, autoLogin is tried once before this attempt counts
                    // as failed.
                    if (authInfo == null) {
                        val restored = authManager.autoLogin()
                        if (restored) {
                            authInfo = authManager.authInfo.value
                        }
                    }

                    if (authInfo != null) {
                        webSocketManager.resetReconnectAttempts()
                        startCloudSync(authInfo)
                        Log.d(TAG, "✓ 已触发WebSocket重连")
                    } else {
                        tokenRefreshFailureCount++
                        val retryDelay = getNextRetryDelay()
                        _syncStatus.value = CloudSyncStatus.ERROR
                        _errorMessage.value = "认证信息恢复失败，${formatDelay(retryDelay)}后重试"
                        delay(retryDelay)
                        if (authManager.isLoggedIn.value) {
                            onAuthFailed(message)
                        }
                    }
                } else {
                    tokenRefreshFailureCount++
                    val retryDelay = getNextRetryDelay()
                    _syncStatus.value = CloudSyncStatus.ERROR
                    _errorMessage.value = "Token刷新失败，${formatDelay(retryDelay)}后重试"
                    delay(retryDelay)
                    if (authManager.isLoggedIn.value) {
                        onAuthFailed(message)
                    }
                }
            } catch (e: Exception) {
                _syncStatus.value = CloudSyncStatus.ERROR
                _errorMessage.value = "连接恢复失败: ${e.message}"
            }
        }
    }

    /**
     * Saves a token that another device pushed. The failure counter is reset only if the token was
     * saved, and failures are only logged.
     */
    override fun onTokenUpdatedByOtherDevice(message: TokenUpdatedByOtherDeviceMessage) {
        scope.launch {
            try {
                val result = logtoAuthManager.updateAccessToken(message.newToken)
                if (result) {
                    tokenRefreshFailureCount = 0
                } else {
                    Log.w(TAG, "  WebSocketManager中的内存Token已更新，但持久化失败")
                }
            } catch (e: Exception) {
                Log.e(TAG, "同步更新Token过程异常", e)
            }
        }
    }

    /**
     * Always returns a result and always calls syncCompletionCallback exactly once from finally.
     * That includes the early return, which is why success is set before it.
     */
    internal suspend fun applyCloudConfigToLocal(cloudCollection: CloudDeviceConfigCollection): Boolean {
        isSyncing = true
        isProcessingCloudUpdate = true

        var success = false
        var shouldApplyToCurrentDevice = false
        try {
            val localCollection = cloudCollection.toLocalCollection()
            val currentLocalConfig = deviceConfigManager.deviceConfigs.value

            // The write is skipped only when the cloud is not newer and has the same number of
            // devices. For example, cloud at 100 and local at 120 with 3 devices each returns true
            // with no write and shouldApplyToCurrentDevice false. If the counts differ, the older
            // cloud set is still written.
            if (cloudCollection.lastUpdated <= currentLocalConfig.lastUpdated &&
                cloudCollection.configs.size == currentLocalConfig.configs.size
            ) {
                lastCloudSyncTime = System.currentTimeMillis()
                success = true
                return true
            }

            // Cloud values win, but the per-device tab settings of the local copy are kept
            val mergedConfigs =
                localCollection.configs.mapValues { (deviceId, cloudConfig) ->
                    val currentLocalConfigForDevice = currentLocalConfig.getDevice(deviceId)

                    cloudConfig.copy(
                        hiddenFromTabs = currentLocalConfigForDevice?.hiddenFromTabs,
                        tabOrder = currentLocalConfigForDevice?.tabOrder,
                    )
                }

            val mergedLocalCollection = localCollection.copy(configs = mergedConfigs)

            val updated = deviceConfigManager.updateConfigCollection(mergedLocalCollection)
            if (updated) {
                lastCloudSyncTime = System.currentTimeMillis()
                success = true
                shouldApplyToCurrentDevice = true
            } else {
                _errorMessage.value = "应用云端配置失败"
            }
        } catch (e: Exception) {
            _errorMessage.value = "应用云端配置失败: ${e.message}"
        } finally {
            isSyncing = false
            isProcessingCloudUpdate = false
            syncCompletionCallback?.onSyncCompleted(success, shouldApplyToCurrentDevice)
        }
        return success
    }

    /**
     * This ANDROID_ID is used as the client deviceId, as the sender id in sync messages, and to
     * drop echoes of this device's own updates. It falls back to "unknown_device" when null.
     */
    private fun getDeviceId(): String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown_device"

    /**
     * A missing versionName or a failed lookup both report "1.0.0".
     */
    private fun getAppVersion(): String =
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }

    companion object {
        private const val TAG = "CloudSyncManager"

        @Volatile
        private var INSTANCE: CloudSyncManager? = null

        /**
         * The one manager of the process. The scope from the first call keeps it syncing for the
         * app's lifetime; later arguments are ignored. Must first be called on the main thread,
         * where the process lifecycle observer is registered.
         */
        fun getInstance(context: Context, scope: CoroutineScope): CloudSyncManager {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock keeps two threads that both saw null from
                // each building a manager.
                INSTANCE ?: CloudSyncManager(
                    context.applicationContext,
                    AuthManager.getInstance(context, NetworkManager.getFlowSyncApi()),
                    DeviceConfigManager.getInstance(context),
                    scope,
                    // A cloud update for the output device in use is applied to the running effect.
                    object : SyncCompletionCallback {
                        override fun onSyncCompleted(success: Boolean, shouldApplyToCurrentDevice: Boolean) {
                            if (shouldApplyToCurrentDevice) FlowmixToggleManager.applyCurrentDeviceConfig(silent = true)
                        }
                    },
                ).also {
                    // The callback is set before INSTANCE is assigned, so other callers never get
                    // an instance without it. The current device is read on every call and is null
                    // if any link in the chain is null.
                    it.setCurrentAudioDeviceIdCallback { FlowmixToggleManager.audioDeviceManager?.deviceMonitor?.currentDevice?.value?.id }
                    INSTANCE = it
                }
            }
        }
    }
}
