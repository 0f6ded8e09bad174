/*
 * Maps each WebSocket connection state onto the sync manager's status and error message by writing
 * the manager's internal fields directly. AUTHENTICATED resets the token refresh failure count. If
 * the status was ERROR, CONNECTING or OFFLINE, it also returns the status to IDLE and schedules a
 * manual sync. CONNECTING and RECONNECTING only lift ERROR or OFFLINE to CONNECTING. DISCONNECTED
 * and ERROR force OFFLINE and ERROR, and other states are ignored.
 */
package cn.quatatix.flowmix.sync

import android.util.Log
import cn.quatatix.flowmix.data.CloudSyncStatus
import cn.quatatix.flowmix.data.WebSocketState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/** 连接状态变化处理 */
internal class ConnectionStateCollector(private val syncManager: CloudSyncManager) :
    FlowCollector<WebSocketState> {
    override suspend fun emit(state: WebSocketState) {
        when (state) {
            WebSocketState.AUTHENTICATED -> {
                // Cleared on every authenticated connection, so later refresh failures are counted
                // again from zero.
                syncManager.tokenRefreshFailureCount = 0

                if (syncManager._syncStatus.value == CloudSyncStatus.ERROR ||
                    syncManager._syncStatus.value == CloudSyncStatus.CONNECTING ||
                    syncManager._syncStatus.value == CloudSyncStatus.OFFLINE
                ) {
                    syncManager._syncStatus.value = CloudSyncStatus.IDLE

                    syncManager._errorMessage.value = null

                    // Launched on the manager's scope rather than awaited, so emit returns at once
                    // and the sync starts 500 ms later.
                    syncManager.scope.launch {
                        kotlinx.coroutines.delay(500)
                        syncManager.manualSync()
                    }
                } else {
                    // Any other status, such as IDLE, keeps its value and no sync is started.
                    Log.w("CloudSyncManager", "  (仅在 ERROR/CONNECTING/OFFLINE 状态下才自动同步)")
                }
            }
            WebSocketState.CONNECTING -> {
                if (syncManager._syncStatus.value == CloudSyncStatus.ERROR ||
                    syncManager._syncStatus.value == CloudSyncStatus.OFFLINE
                ) {
                    syncManager._syncStatus.value = CloudSyncStatus.CONNECTING

                    syncManager._errorMessage.value = null
                }
            }
            WebSocketState.RECONNECTING -> {
                if (syncManager._syncStatus.value == CloudSyncStatus.ERROR ||
                    syncManager._syncStatus.value == CloudSyncStatus.OFFLINE
                ) {
                    syncManager._syncStatus.value = CloudSyncStatus.CONNECTING

                    syncManager._errorMessage.value = null
                }
            }
            WebSocketState.DISCONNECTED -> {
                if (syncManager._syncStatus.value != CloudSyncStatus.OFFLINE) {
                    syncManager._syncStatus.value = CloudSyncStatus.OFFLINE
                }
            }
            WebSocketState.ERROR -> {
                if (syncManager._syncStatus.value != CloudSyncStatus.ERROR) {
                    syncManager._syncStatus.value = CloudSyncStatus.ERROR
                }
            }
            else -> {}
        }
    }
}
