/*
 * Records when the app goes to the background and, on return, repairs or refreshes a logged-in
 * user's cloud connection. onStop stores a timestamp on the shared manager, and onStart reads it
 * together with the app start time. Within the cold-start grace period, or when logged out,
 * onStart does nothing. A broken socket or sync state gets a connection check and then a UI
 * refresh. An authenticated socket gets a UI refresh, an optional token refresh, a reset of a
 * stale syncing status and a connection check.
 */
package cn.quatatix.flowmix.sync

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import cn.quatatix.flowmix.data.CloudSyncStatus
import cn.quatatix.flowmix.data.WebSocketState
import kotlinx.coroutines.launch

class CloudSyncLifecycleObserver(private val manager: CloudSyncManager) : DefaultLifecycleObserver {

    override fun onCreate(owner: LifecycleOwner) {}
    override fun onResume(owner: LifecycleOwner) {}
    override fun onPause(owner: LifecycleOwner) {}
    override fun onDestroy(owner: LifecycleOwner) {}

    override fun onStop(owner: LifecycleOwner) {
        manager.lastBackgroundTime = System.currentTimeMillis()
    }

    override fun onStart(owner: LifecycleOwner) {
        val currentTime = System.currentTimeMillis()
        val timeSinceAppStart = currentTime - manager.appStartTime
        // A zero timestamp means onStop has not run yet, so the background time counts as zero.
        val backgroundDuration = if (manager.lastBackgroundTime > 0) {
            currentTime - manager.lastBackgroundTime
        } else {
            0L
        }
        // No background check during the cold-start grace period
        if (timeSinceAppStart < manager.COLD_START_GRACE_PERIOD) {
            return
        }

        if (manager.authManager.isLoggedIn.value) {
            val currentWebSocketState = manager.webSocketManager.connectionState.value
            val currentSyncStatus = manager._syncStatus.value
            // True means the token expires within the minimum remaining minutes; null means unknown.
            val isTokenExpiringSoon = manager.logtoAuthManager.isCurrentTokenExpiringSoon(manager.MIN_TOKEN_REMAINING_MINUTES)

            // If the socket is in any other state and the sync status is healthy, neither branch
            // runs and nothing happens.
            if (currentWebSocketState == WebSocketState.ERROR || currentWebSocketState == WebSocketState.DISCONNECTED ||
                currentSyncStatus == CloudSyncStatus.ERROR || currentSyncStatus == CloudSyncStatus.OFFLINE) {
                manager.scope.launch {
                    manager.performFullConnectionCheck()
                    manager.forceRefreshUiState()
                }
            } else if (currentWebSocketState == WebSocketState.AUTHENTICATED) {
                manager.forceRefreshUiState()

                // 30 * 60 * 1000 is 1,800,000 ms, so a refresh follows half an hour in the
                // background; an unknown (null) expiry alone does not trigger one.
                if (isTokenExpiringSoon == true || backgroundDuration > 30 * 60 * 1000) {
                    manager.scope.launch {
                        manager.logtoAuthManager.refreshToken()?.let { manager.webSocketManager.refreshToken(it) }
                    }
                }

                if (manager._syncStatus.value == CloudSyncStatus.SYNCING) {
                    val syncingDuration = System.currentTimeMillis() - manager.lastSyncingStartTime
                    // A zero start time means none was recorded, so SYNCING is treated as stale
                    // and reset.
                    if (syncingDuration > manager.SYNC_TIMEOUT || manager.lastSyncingStartTime == 0L) {
                        manager._syncStatus.value = CloudSyncStatus.IDLE
                        manager._errorMessage.value = null
                    }
                }

                manager.scope.launch {
                    manager.performFullConnectionCheck()
                }
            }
        }
    }
}
