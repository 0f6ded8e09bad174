package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.auth.LogtoAuthManager

private suspend fun ensureWebSocketActive(logtoAuthManager: LogtoAuthManager) {
    try {
        // The result is discarded; only the refresh side effect matters here.
        val token = logtoAuthManager.refreshToken(false, minValidTime = 30)
    } catch (e: Exception) {
    }
}
