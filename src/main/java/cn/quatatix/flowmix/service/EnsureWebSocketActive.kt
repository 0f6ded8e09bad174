/*
 * Refreshes the token, then resets sync and refreshes UI state, swallowing any Exception.
 */
package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.auth.LogtoAuthManager
import cn.quatatix.flowmix.sync.CloudSyncManager

internal suspend fun ensureWebSocketActive(
    logtoAuthManager: LogtoAuthManager,
    syncManager: CloudSyncManager
) {
    try {
        logtoAuthManager.refreshToken(false, minValidTime = 30)
        
        // Skipped, with the next line, when the token refresh throws.
        syncManager.resetSyncState()
        syncManager.forceRefreshUiState()
        
    } catch (e: Exception) {
    }
}
