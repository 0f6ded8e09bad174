/*
 * Refreshes the token without forcing and passes any new one to the WebSocket. Failures are
 * dropped silently.
 */
package cn.quatatix.flowmix.sync

/**
 * 刷新WebSocket Token
 */
internal suspend fun CloudSyncManager.refreshWebSocketToken() {
    try {
        val refreshedToken = logtoAuthManager.refreshToken(false, MIN_TOKEN_REMAINING_MINUTES)

        refreshedToken?.let { webSocketManager.refreshToken(it) }
    } catch (_: Exception) {
    }
}
