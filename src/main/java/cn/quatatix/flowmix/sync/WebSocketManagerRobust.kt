/*
 * Keeps one OkHttp WebSocket to the sync server alive, reconnecting with exponential backoff, and
 * routes incoming JSON messages to a WebSocketMessageListener. connect stores the token and client
 * info, registers a ConnectivityManager callback and a two-minute background check, then
 * attemptConnection opens a socket whose listener feeds open, message, close and failure events
 * back into this class. Each attempt takes a new id from connectionAttemptId, and the open, close
 * and failure callbacks compare it so events from an older socket are dropped. Once open, the
 * state becomes AUTHENTICATED and the ping and token-refresh loops start; close or failure stops
 * them and, except for a normal close or an auth failure, schedules a reconnect. disconnect, or
 * cleanup, undoes everything connect set up.
 */
package cn.quatatix.flowmix.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

import cn.quatatix.flowmix.data.AuthFailedMessage
import cn.quatatix.flowmix.data.ClientInfo
import cn.quatatix.flowmix.data.CloudConfigMessage
import cn.quatatix.flowmix.data.ConfigUpdatedMessage
import cn.quatatix.flowmix.data.ConnectionEstablishedMessage
import cn.quatatix.flowmix.data.ErrorMessage
import cn.quatatix.flowmix.data.PingMessage
import cn.quatatix.flowmix.data.RefreshTokenMessage
import cn.quatatix.flowmix.data.SyncFailedMessage
import cn.quatatix.flowmix.data.SyncSuccessMessage
import cn.quatatix.flowmix.data.TokenExpiredMessage
import cn.quatatix.flowmix.data.TokenExpiringSoonMessage
import cn.quatatix.flowmix.data.TokenRefreshSuccessMessage
import cn.quatatix.flowmix.data.TokenUpdatedByOtherDeviceMessage
import cn.quatatix.flowmix.data.WebSocketMessage
import cn.quatatix.flowmix.data.WebSocketState
import cn.quatatix.flowmix.network.NetworkManager

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 增强版WebSocket管理器
 */
class WebSocketManagerRobust(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * Timing limits, all in milliseconds except MAX_RECONNECT_ATTEMPTS, which caps how many
     * backoff delays scheduleReconnect will queue before it leaves the state at ERROR.
     */
    companion object {
        private const val TAG = "WebSocketMgr-Robust"

        private const val PING_INTERVAL = 60_000L
        private const val MAX_RECONNECT_ATTEMPTS = 15
        private const val BASE_RECONNECT_DELAY = 1000L
        private const val MAX_RECONNECT_DELAY = 60_000L
        /**
         * Handshake deadline: an attempt still CONNECTING after 30 s is closed by its timeout job,
         * which then schedules a reconnect.
         */
        private const val CONNECTION_TIMEOUT = 30_000L
        /**
         * 30 minutes. This is the wait before the first proactive refresh, the gap between later
         * refreshes, and the token age at which the background check refreshes.
         */
        private const val TOKEN_REFRESH_INTERVAL = 30 * 60 * 1000L
        private const val BACKGROUND_CHECK_INTERVAL = 2 * 60 * 1000L
    }

    /**
     * The socket of the latest attempt. attemptConnection replaces it and safeClose nulls it, so
     * sendMessage returns false when there is no socket.
     */
    private var webSocket: WebSocket? = null
    private val gson = NetworkManager.gson
    /**
     * Uses the dedicated sync client when NetworkManager provides one, otherwise the general
     * client.
     */
    private val client = NetworkManager.flowSyncOkHttpClient ?: NetworkManager.getFrOkHttpClient()
    private val domainManager = NetworkManager.getDomainManager()

    /**
     * Kept from registration so unregisterNetworkCallback talks to the same manager. It is null
     * while no callback is registered.
     */
    private var connectivityManager: ConnectivityManager? = null

    // 状态管理
    private val _connectionState = MutableStateFlow(WebSocketState.DISCONNECTED)
    /**
     * Public read-only view; only this class writes the state.
     */
    val connectionState: StateFlow<WebSocketState> = _connectionState.asStateFlow()

    private val _latency = MutableStateFlow<Long?>(null)
    /**
     * Average of up to three half-round-trip samples from pongs. It is null until the first pong
     * and again after disconnect.
     */
    val latency: StateFlow<Long?> = _latency.asStateFlow()

    /**
     * Every reconnect path reads these fields rather than taking parameters. refreshToken, the
     * background refresh and the other-device message overwrite the token, and disconnect clears
     * both.
     */
    private var lastAuthToken: String? = null
    private var lastClientInfo: ClientInfo? = null
    private var messageListener: WebSocketMessageListener? = null

    /**
     * Starts true, so the first onAvailable after registration is not treated as a recovery.
     */
    private var isNetworkAvailable: Boolean = true
    // 当前可用的网络；丢失一个网络时，只要还有别的网络就仍算在线
    private val availableNetworks = mutableSetOf<Network>()

    // 并发控制
    private val isConnecting = AtomicBoolean(false)
    /**
     * Consecutive scheduled reconnects, used as the backoff exponent. It is reset on a successful
     * open, on network recovery, and by forced or background reconnects.
     */
    private val reconnectAttempts = AtomicInteger(0)
    /**
     * Incremented once per attempt; each socket's listener captures the value current at its
     * creation.
     */
    private val connectionAttemptId = AtomicInteger(0)

    // 协程任务管理
    private var reconnectJob: Job? = null
    /**
     * Each job field holds at most one loop, because every start method cancels the previous job
     * before launching.
     */
    private var pingJob: Job? = null
    private var connectionTimeoutJob: Job? = null
    private var tokenRefreshJob: Job? = null
    private var backgroundCheckJob: Job? = null

    // Token刷新回调
    private var tokenRefreshCallback: (suspend () -> String?)? = null

    // 监控数据
    private var pingTimestamp = 0L
    /**
     * Guarded by its own lock, since pongs are handled on the socket's reader thread and
     * disconnect runs on the caller's thread.
     */
    private val latencyHistory = mutableListOf<Long>()
    private val maxHistorySize = 3
    /**
     * Null until the first capabilities report, so that first report only records the type and
     * triggers nothing.
     */
    private var lastNetworkType: String? = null
    /**
     * Written only when performBackgroundCheck obtains a new token.
     */
    private var lastTokenRefreshTime = 0L

    // 网络监听回调
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // 消息类型包装器
    data class MessageTypeWrapper(val type: String)

    /**
     * 连接WebSocket
     */
    fun connect(authToken: String, clientInfo: ClientInfo) {
        /**
         * Stored before anything else because attemptConnection, the background check and network
         * recovery all read these fields.
         */
        lastAuthToken = authToken
        lastClientInfo = clientInfo

        // 注册网络监听
        registerNetworkCallback()

        // 启动后台健康检查
        startBackgroundCheck()

        // 建立连接
        scope.launch {
            // Runs in scope, so connect returns at once. If an attempt is already in flight, the
            // guard in attemptConnection makes this launch a no-op.
            attemptConnection()
        }
    }

    /**
     * 主动断开连接
     */
    fun disconnect() {
        // Cancelled first so the timeout cannot close a socket or schedule a reconnect after the
        // teardown below.
        connectionTimeoutJob?.cancel(); connectionTimeoutJob = null

        stopPing()
        stopTokenRefresh()
        stopBackgroundCheck()
        cancelReconnect()
        unregisterNetworkCallback()

        // 先关闭，再重置状态
        safeClose("主动断开")

        // With the credentials cleared, performBackgroundCheck, onNetworkRecovered and
        // forceReconnect all decline to reconnect until connect is called again.
        lastAuthToken = null
        lastClientInfo = null
        reconnectAttempts.set(0)
        isConnecting.set(false)

        // Set after the socket is closed. If the closed socket's own onClosed arrives with code
        // 1000, it also maps to DISCONNECTED.
        _connectionState.value = WebSocketState.DISCONNECTED
        _latency.value = null
        pingTimestamp = 0L
        synchronized(latencyHistory) { latencyHistory.clear() }
    }

    /**
     * 尝试连接
     */
    private suspend fun attemptConnection() {
        // Admits one attempt at a time. The credential check, the timeout and the open, close and
        // failure callbacks each set the flag back to false so a later attempt can start.
        if (!isConnecting.compareAndSet(false, true)) return
        // The id is taken before the old socket is closed, so that socket's onClosed sees a newer
        // id and returns instead of scheduling a reconnect.
        val currentAttemptId = connectionAttemptId.incrementAndGet()
        val token = lastAuthToken
        val info = lastClientInfo
        // Without credentials the attempt ends in ERROR and no retry is scheduled.
        if (token == null || info == null) {
            _connectionState.value = WebSocketState.ERROR
            isConnecting.set(false)
            return
        }

        // 取消旧的连接超时，并关闭旧socket
        connectionTimeoutJob?.cancel()
        safeClose("建立新连接")

        // The token is URL-encoded so characters such as '+' or '=' survive as a query parameter.
        // The base URL is fetched again for every attempt.
        val url = "${domainManager.getWebSocketUrl()}?token=${URLEncoder.encode(token, "UTF-8")}"
        _connectionState.value = WebSocketState.CONNECTING

        // 给握手一个超时，避免“既不成功也不失败”
        connectionTimeoutJob = scope.launch {
            delay(CONNECTION_TIMEOUT)
            // Both checks are needed: the id rules out a timer left from an older attempt, and the
            // state rules out an attempt that has already opened or failed.
            if (connectionAttemptId.get() == currentAttemptId && _connectionState.value == WebSocketState.CONNECTING) {
                safeClose("连接超时")
                isConnecting.set(false)
                _connectionState.value = WebSocketState.ERROR
                scheduleReconnect()
            }
        }

        val req = Request.Builder().url(url).build()
        // Listener callbacks run on OkHttp's threads, not in scope.
        webSocket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A socket that opens after a newer attempt has started is closed at once with
                // normal closure.
                if (connectionAttemptId.get() != currentAttemptId) {
                    webSocket.close(1000, "过期连接"); return
                }

                connectionTimeoutJob?.cancel()
                // open 即视为已认证
                _connectionState.value = WebSocketState.AUTHENTICATED
                reconnectAttempts.set(0)
                isConnecting.set(false)

                // 启动心跳与Token定时刷新
                startPing()
                startTokenRefresh()

                // 直接触发一次“认证成功”回调
                messageListener?.onAuthSuccess(null)
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // Messages are not filtered by attempt id, so they are processed from whichever
                // socket delivers them.
                handleMessage(text)
            }

            // The server's close is answered, so the close completes and onClosed follows.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                ws.close(code, reason)
            }

            // Like onOpen and onFailure this checks the attempt id, so a close from an old socket
            // leaves the current connection alone.
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                if (connectionAttemptId.get() != currentAttemptId) {
                    return
                }
                connectionTimeoutJob?.cancel()
                isConnecting.set(false)
                handleConnectionClosed(code, reason)
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (connectionAttemptId.get() != currentAttemptId) {
                    return
                }
                connectionTimeoutJob?.cancel()
                isConnecting.set(false)

                handleConnectionFailure(t, response)
            }
        })
    }

    /**
     * 处理连接关闭
     */
    private fun handleConnectionClosed(code: Int, reason: String) {
        stopPing()
        stopTokenRefresh()

        // Code 1000 leaves DISCONNECTED with no retry. Codes 1006 and 1002 are reported as a
        // handshake auth failure and are also not retried. 1001 and every other code set ERROR and
        // back off.
        when (code) {
            // 握手认证失败，不再重连
            1006, 1002 -> {
                _connectionState.value = WebSocketState.ERROR
                // An empty close reason is replaced with a default text.
                messageListener?.onAuthFailed(AuthFailedMessage(
                    error = "HANDSHAKE_AUTH_FAILED",
                    message = reason.ifEmpty { "认证失败" }
                ))
            }

            // 主动断开
            1000 -> {
                _connectionState.value = WebSocketState.DISCONNECTED
            }

            1001 -> {
                _connectionState.value = WebSocketState.ERROR
                scheduleReconnect()
            }

            else -> {
                _connectionState.value = WebSocketState.ERROR
                scheduleReconnect()
            }
        }
    }

    /**
     * 处理连接失败
     */
    private fun handleConnectionFailure(throwable: Throwable, response: Response?) {
        stopPing()
        stopTokenRefresh()

        _connectionState.value = WebSocketState.ERROR

        // Network and 5xx cases fall through to scheduleReconnect; only a 401 response returns
        // early. The 401 is tested first, because a refused handshake also arrives as an
        // IOException.
        when {
            // 认证失败，不再重试
            response?.code == 401 -> {
                // The retry counter is left unchanged here. The background check can still
                // reconnect later, since it looks only at the state, credentials and network flag.
                messageListener?.onAuthFailed(AuthFailedMessage(
                    error = "INVALID_TOKEN",
                    message = "Token无效或过期"
                ))
                return
            }

            throwable is UnknownHostException -> {}

            throwable is SocketTimeoutException -> {}

            throwable is IOException -> {}

            // 服务器错误，重试
            response?.code in 500..599 -> {}
        }

        scheduleReconnect()
    }

    /**
     * 调度重连
     */
    private fun scheduleReconnect() {
        // The count is incremented before the check. With no reset in between, the 16th call in a
        // row sets ERROR and returns without scheduling anything.
        val attempts = reconnectAttempts.incrementAndGet()

        if (attempts > MAX_RECONNECT_ATTEMPTS) {
            _connectionState.value = WebSocketState.ERROR
            return
        }

        // 计算重连延迟（指数退避）
        val delay = (BASE_RECONNECT_DELAY * (1 shl (attempts - 1))).coerceAtMost(MAX_RECONNECT_DELAY)

        _connectionState.value = WebSocketState.RECONNECTING

        // Keeps a single pending reconnect even when several failure paths schedule one.
        cancelReconnect()
        reconnectJob = scope.launch {
            delay(delay)
            if (isActive) {
                attemptConnection()
            }
        }
    }

    /**
     * 取消重连
     */
    private fun cancelReconnect() {
        reconnectJob?.cancel()
        reconnectJob = null
    }

    /**
     * 发送消息
     */
    fun sendMessage(message: WebSocketMessage): Boolean {
        // Returns false when no socket exists or serialization throws. Otherwise it returns
        // OkHttp's send result, which is false when the message cannot be enqueued, for example on
        // a closing or closed socket.
        return try {
            val json = gson.toJson(message)
            // Read once into a local so a concurrent safeClose cannot null the field between the
            // check and the send.
            val socket = webSocket
            if (socket == null) {
                false
            } else {
                socket.send(json)
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 开始心跳
     */
    private fun startPing() {
        stopPing()
        pingJob = scope.launch {
            delay(1500) // 1.5s 初始延迟
            // The loop ends on its own once the state leaves AUTHENTICATED, though stopPing
            // usually cancels it first.
            while (_connectionState.value == WebSocketState.AUTHENTICATED) {
                // Stamped just before sending. The pong branch of handleMessage measures from this
                // value, and the stamp is updated even if the send fails.
                pingTimestamp = System.currentTimeMillis()
                sendMessage(PingMessage())
                delay(PING_INTERVAL)
                if (!isActive) break
            }
        }
    }

    /**
     * 停止心跳
     */
    private fun stopPing() {
        pingJob?.cancel()
        pingJob = null
    }

    /**
     * 启动Token定时刷新
     */
    private fun startTokenRefresh() {
        stopTokenRefresh()

        // With no callback registered, no job starts at all. A callback set later takes effect
        // only at the next successful open.
        val callback = tokenRefreshCallback ?: return

        tokenRefreshJob = scope.launch {
            delay(TOKEN_REFRESH_INTERVAL)
            while (isActive && _connectionState.value == WebSocketState.AUTHENTICATED) {
                try {
                    // A null token or a thrown exception leaves the stored token in place, and the
                    // loop waits another full interval.
                    val newToken = callback()
                    if (newToken != null) {
                        refreshToken(newToken)
                    } else {
                        Log.w(TAG, "✗ Token主动刷新失败，获取到null")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Token主动刷新异常", e)
                }
                delay(TOKEN_REFRESH_INTERVAL)
            }
        }
    }

    /**
     * 停止Token刷新
     */
    private fun stopTokenRefresh() {
        tokenRefreshJob?.cancel()
        tokenRefreshJob = null
    }

    /**
     * 启动后台检查
     */
    private fun startBackgroundCheck() {
        stopBackgroundCheck()
        backgroundCheckJob = scope.launch {
            while (isActive) {
                // Sleeps before checking, so no check runs during the first two minutes after
                // connect.
                delay(BACKGROUND_CHECK_INTERVAL)
                if (!isActive) break
                performBackgroundCheck()
            }
        }
    }

    /**
     * 停止后台检查
     */
    private fun stopBackgroundCheck() {
        backgroundCheckJob?.cancel()
        backgroundCheckJob = null
    }

    /**
     * 执行后台检查
     */
    private fun performBackgroundCheck() {
        val state = _connectionState.value
        val hasCredentials = lastAuthToken != null && lastClientInfo != null

        // Skipped while an attempt is in flight, so it never races the guard in attemptConnection.
        if (isConnecting.get()) return

        when {
            // In ERROR or DISCONNECTED with credentials and a network, the counter is reset and a
            // fresh token is fetched when a callback exists. A null or failed fetch still
            // reconnects with the stored token.
            state == WebSocketState.ERROR || state == WebSocketState.DISCONNECTED -> {
                if (hasCredentials && isNetworkAvailable) {
                    reconnectAttempts.set(0)
                    scope.launch {
                        tokenRefreshCallback?.let { callback ->
                            try {
                                val newToken = callback()
                                if (newToken != null) {
                                    lastAuthToken = newToken
                                    lastTokenRefreshTime = System.currentTimeMillis()
                                }
                            } catch (_: Exception) {}
                        }
                        attemptConnection()
                    }
                }
            }

            state == WebSocketState.ERROR && reconnectAttempts.get() >= MAX_RECONNECT_ATTEMPTS -> {
                if (hasCredentials && isNetworkAvailable) {
                    reconnectAttempts.set(0)
                    scope.launch {
                        attemptConnection()
                    }
                }
            }

            state == WebSocketState.AUTHENTICATED -> {
                // lastTokenRefreshTime starts at 0, so the elapsed time equals the current epoch
                // time. The first check while AUTHENTICATED therefore always refreshes.
                val timeSinceTokenRefresh = System.currentTimeMillis() - lastTokenRefreshTime
                if (timeSinceTokenRefresh > TOKEN_REFRESH_INTERVAL) {
                    scope.launch {
                        tokenRefreshCallback?.let { callback ->
                            try {
                                val newToken = callback()
                                if (newToken != null) {
                                    refreshToken(newToken)
                                    lastTokenRefreshTime = System.currentTimeMillis()
                                }
                            } catch (_: Exception) {}
                        }
                    }
                }
            }
        }
    }

    /**
     * 注册网络监听
     */
    private fun registerNetworkCallback() {
        // A callback already registered is kept, so repeated connect calls do not stack callbacks.
        if (networkCallback != null) return

        // Failures to get the service or to register are swallowed. In that case the network flag
        // is never updated and stays true.
        try {
            connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager == null) return

            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Recovery fires only on the change from no network to one. Another network
                    // joining is just added to the set.
                    val wasUnavailable = !isNetworkAvailable
                    availableNetworks.add(network)
                    isNetworkAvailable = true

                    if (wasUnavailable) {
                        onNetworkRecovered()
                    }
                }

                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    // Checked in order, so a network that reports both Wi-Fi and cellular
                    // transports counts as WIFI.
                    val type = when {
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                        else -> "OTHER"
                    }

                    val oldType = lastNetworkType
                    if (oldType != null && oldType != type) {
                        onNetworkTypeChanged(oldType, type)
                    }
                    lastNetworkType = type
                }

                override fun onLost(network: Network) {
                    // Losing one of several networks keeps the flag true. For example, losing
                    // Wi-Fi while cellular remains leaves the set non-empty.
                    availableNetworks.remove(network)
                    isNetworkAvailable = availableNetworks.isNotEmpty()
                }
            }

            // Only networks with the internet capability are reported to the callback.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            connectivityManager?.registerNetworkCallback(request, networkCallback!!)

        } catch (_: Exception) {
        }
    }

    /**
     * 网络恢复时的紧急恢复
     */
    private fun onNetworkRecovered() {
        val currentState = _connectionState.value
        if ((currentState == WebSocketState.ERROR || currentState == WebSocketState.DISCONNECTED) &&
            lastAuthToken != null && lastClientInfo != null) {
            reconnectAttempts.set(0)
            scope.launch {
                // Waits a second, then re-checks both the network and the state, since another
                // path may have connected meanwhile.
                delay(1000)
                if (isNetworkAvailable && _connectionState.value != WebSocketState.AUTHENTICATED) {
                    attemptConnection()
                }
            }
        } else if (currentState == WebSocketState.RECONNECTING) {
            // The pending backoff keeps running. Because the count restarts, any later delays
            // begin again at one second.
            reconnectAttempts.set(0)
        }
    }

    /**
     * 网络类型切换时重置重连计数
     */
    private fun onNetworkTypeChanged(oldType: String, newType: String) {
        // Only the counter changes. A transport switch does not start a reconnect by itself.
        if (_connectionState.value == WebSocketState.AUTHENTICATED) {
            reconnectAttempts.set(0)
        }
    }

    /**
     * 注销网络监听
     */
    private fun unregisterNetworkCallback() {
        try {
            val cb = networkCallback ?: return
            val cm = connectivityManager ?: return
            cm.unregisterNetworkCallback(cb)
        } catch (_: Exception) {
            // 忽略注销失败
        } finally {
            // Runs even if unregistration throws, so a later connect registers a fresh callback.
            networkCallback = null
            connectivityManager = null
            availableNetworks.clear()
        }
    }

    /**
     * Closes with normal-closure code 1000 and drops the reference even if close throws.
     */
    private fun safeClose(reason: String) {
        try {
            webSocket?.close(1000, reason)
        } catch (_: Exception) {
        } finally {
            webSocket = null
        }
    }

    /**
     * 刷新Token
     */
    fun refreshToken(newToken: String): Boolean {
        // An empty token is rejected without touching the stored one.
        if (newToken.isEmpty()) return false
        // Stored before sending, so even if the send fails, the next reconnect carries the new
        // token in its URL.
        lastAuthToken = newToken
        val msg = RefreshTokenMessage(newToken = newToken)
        return sendMessage(msg)
    }

    /**
     * 强制重连
     */
    fun forceReconnect(): Boolean {
        val currentState = _connectionState.value

        if (lastAuthToken == null || lastClientInfo == null) {
            return false
        }

        // ERROR, DISCONNECTED and RECONNECTING are accepted; an open or in-progress connection is
        // left alone.
        if (currentState == WebSocketState.AUTHENTICATED || currentState == WebSocketState.CONNECTING) {
            return false
        }

        reconnectAttempts.set(0)
        scope.launch {
            attemptConnection()
        }
        return true
    }

    /**
     * 获取重连次数
     */
    fun getReconnectAttempts(): Int = reconnectAttempts.get()

    /**
     * 重置重连次数
     */
    fun resetReconnectAttempts() {
        reconnectAttempts.set(0)
    }

    fun setMessageListener(listener: WebSocketMessageListener?) {
        messageListener = listener
    }

    fun setTokenRefreshCallback(callback: (suspend () -> String?)?) {
        // The callback is read each time a loop starts or a check runs, not captured here.
        tokenRefreshCallback = callback
    }

    /**
     * 清理资源（等同于 disconnect）
     */
    fun cleanup() { disconnect() }

    private fun handleMessage(text: String) {
        try {
            // The type is read first, then the full text is parsed again into the matching class.
            // Unknown types are ignored; a message that fails to parse or to be handled is logged.
            val wrapper = gson.fromJson(text, MessageTypeWrapper::class.java)
            // A null wrapper or an unknown type matches no branch, and the message is dropped
            // silently.
            when (wrapper?.type) {
                "connection_established" -> {
                    val m = gson.fromJson(text, ConnectionEstablishedMessage::class.java)
                    handleConnectionEstablished(m)
                }

                "error"                        -> messageListener?.onError(gson.fromJson(text, ErrorMessage::class.java))
                "token_expired"                -> messageListener?.onTokenExpired(gson.fromJson(text, TokenExpiredMessage::class.java))
                "token_expiring_soon"          -> {
                    val m = gson.fromJson(text, TokenExpiringSoonMessage::class.java)
                    messageListener?.onTokenExpiringSoon(m)
                }

                "token_updated_by_other_device" -> {
                    val m = gson.fromJson(text, TokenUpdatedByOtherDeviceMessage::class.java)
                    // Kept so the next reconnect uses the token issued to the other device.
                    lastAuthToken = m.newToken
                    messageListener?.onTokenUpdatedByOtherDevice(m)
                }

                "cloud_config"                 -> messageListener?.onCloudConfig(gson.fromJson(text, CloudConfigMessage::class.java))
                "config_updated"               -> messageListener?.onConfigUpdated(gson.fromJson(text, ConfigUpdatedMessage::class.java))
                "sync_success"                 -> messageListener?.onSyncSuccess(gson.fromJson(text, SyncSuccessMessage::class.java))
                "sync_failed"                  -> messageListener?.onSyncFailed(gson.fromJson(text, SyncFailedMessage::class.java))
                "pong" -> {
                    // Zero means no ping has been sent since creation or since disconnect, so an
                    // unmatched pong is ignored.
                    if (pingTimestamp > 0) {
                        // Half the round trip. With samples 80, 100 and 120 the average is 100;
                        // adding 60 drops 80 and gives 93.
                        val currentLatency = (System.currentTimeMillis() - pingTimestamp) / 2
                        synchronized(latencyHistory) {
                            latencyHistory.add(currentLatency)
                            if (latencyHistory.size > maxHistorySize) latencyHistory.removeAt(0)
                            _latency.value = latencyHistory.average().toLong()
                        }
                    }
                }

                "token_refresh_success" -> {
                    val m = gson.fromJson(text, TokenRefreshSuccessMessage::class.java)
                    messageListener?.onTokenRefreshSuccess(m)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "消息处理失败", e)
        }
    }

    // 连接建立后处理
    private fun handleConnectionEstablished(message: ConnectionEstablishedMessage) {
        if (!message.authenticated) {
            return
        }

        when {
            // Token已过期但处于宽限期，紧急刷新
            message.tokenExpired == true && message.graceMode == true -> {
                scope.launch {
                    val callback = tokenRefreshCallback ?: return@launch
                    try {
                        val newToken = callback()
                        if (newToken != null) {
                            val sent = refreshToken(newToken)
                            if (sent) {
                                Log.i(TAG, "✓✓ Token刷新请求已发送，等待服务器确认")
                            } else {
                                Log.e(TAG, "✗ Token刷新请求发送失败")
                            }
                        } else {
                            messageListener?.onTokenExpired(
                                TokenExpiredMessage(
                                    message = "Token已过期且无法刷新",
                                    expiresAt = System.currentTimeMillis() + ((message.expiresIn?.toLong() ?: 0L) * 1000)
                                )
                            )
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Token紧急刷新过程异常", e)
                    }
                }
            }
            // Fewer than 900 seconds left triggers an immediate refresh. For example, 600
            // refreshes while 1200 waits for the periodic loop, and a null expiresIn matches
            // neither branch.
            message.expiresIn?.let { it < 900L } == true -> {
                scope.launch {
                    val callback = tokenRefreshCallback ?: return@launch
                    try {
                        val newToken = callback()
                        if (newToken != null) {
                            refreshToken(newToken)
                        }
                    } catch (_: Exception) {}
                }
            }
        }
    }
}
