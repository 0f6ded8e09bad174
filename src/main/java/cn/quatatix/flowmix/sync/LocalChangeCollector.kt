/*
 * Pushes local config changes to the cloud. It skips changes made while a cloud update is being
 * applied and changes that arrive within syncDebounceDelay of the last push attempt.
 */
package cn.quatatix.flowmix.sync

import cn.quatatix.flowmix.data.WebSocketState
import kotlinx.coroutines.flow.FlowCollector
import cn.quatatix.flowmix.data.DeviceConfigList

/** 本地数据变化处理（带防抖） */
internal class LocalChangeCollector(private val syncManager: CloudSyncManager) :
    FlowCollector<DeviceConfigList> {
    override suspend fun emit(configs: DeviceConfigList) {
        val currentTime = System.currentTimeMillis()

        if (syncManager.isProcessingCloudUpdate) return
        // Example: with a delay of 1000 and the last attempt at 5000, a change at 5600 is dropped.
        // Only a change that is actually pushed moves lastSyncAttemptTime.
        if ((currentTime - syncManager.lastSyncAttemptTime) < syncManager.syncDebounceDelay) return
        syncManager.lastLocalUpdateTime = currentTime

        if (syncManager.webSocketManager.connectionState.value == WebSocketState.AUTHENTICATED && !syncManager.isSyncing) {
            syncManager.lastSyncAttemptTime = currentTime
            syncManager.syncLocalToCloud(configs)
        }
    }
}
