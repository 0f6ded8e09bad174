/*
 * Feeds sync status updates to the no-op SyncStatusCollector until cancelled.
 */
package cn.quatatix.flowmix.sync

import cn.quatatix.flowmix.data.CloudSyncStatus
import kotlinx.coroutines.flow.StateFlow

suspend fun StateFlow<CloudSyncStatus>.collectSyncStatus() {
    collect(SyncStatusCollector)
}
