/*
 * After waiting, refreshes the token if still logged in; a new token resets the failure count and
 * updates the socket.
 */
package cn.quatatix.flowmix.sync

import kotlinx.coroutines.delay

suspend fun CloudSyncManager.retryTokenRefresh(retryDelay: Long) {
    delay(retryDelay)

    if (!authManager.isLoggedIn.value) {
        return
    }

    val newToken = logtoAuthManager.refreshToken()

    if (newToken != null) {
        tokenRefreshFailureCount = 0
        webSocketManager.refreshToken(newToken)
    }
}
