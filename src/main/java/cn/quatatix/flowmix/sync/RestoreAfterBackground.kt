/*
 * Reconnects after the app returns from the background. It resets the reconnect attempts and
 * refreshes the token, forcing the refresh after more than 30 minutes away. It then restarts cloud
 * sync with the current auth info and sets ERROR with a message on any failure.
 */
package cn.quatatix.flowmix.sync

import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import cn.quatatix.flowmix.data.CloudSyncStatus
import kotlinx.coroutines.launch

/**
 * 恢复WebSocket连接（从后台返回时）
 *
 * 根据离线时长决定是否强制刷新Token
 */
internal suspend fun CloudSyncManager.restoreAfterBackground(timeSinceBackground: Long, observer: CloudSyncLifecycleObserver) {
    try {
        webSocketManager.resetReconnectAttempts()
        // 后台超过 30 分钟则强制刷新
        val forceRefresh = timeSinceBackground > 1800000L

        val refreshedToken = logtoAuthManager.refreshToken(forceRefresh, MIN_TOKEN_REMAINING_MINUTES)

        // A null token counts as a failure and schedules a retry after the delay. The retry reruns
        // the observer's onStart only if the user is still logged in.
        if (refreshedToken == null) {
            tokenRefreshFailureCount++
            val delay = getNextRetryDelay()
            _syncStatus.value = CloudSyncStatus.ERROR
            _errorMessage.value = "Token刷新失败，${formatDelay(delay)}后重试"

            scope.launch {
                kotlinx.coroutines.delay(delay)
                if (authManager.isLoggedIn.value) {
                    observer.onStart(ProcessLifecycleOwner.get())
                }
            }
            return
        }

        tokenRefreshFailureCount = 0

        val authInfo = authManager.authInfo.value
        if (authInfo == null) {
            _syncStatus.value = CloudSyncStatus.ERROR
            _errorMessage.value = "认证信息丢失，请重新登录"
            return
        }

        _syncStatus.value = CloudSyncStatus.CONNECTING
        _errorMessage.value = null

        startCloudSync(authInfo)

        Log.i("CloudSyncManager", "✓ 已触发WebSocket重连")
    } catch (e: Exception) {
        _syncStatus.value = CloudSyncStatus.ERROR
        _errorMessage.value = "连接恢复失败: ${e.message}"
    }
}
