package cn.quatatix.flowmix.sync

import cn.quatatix.flowmix.data.CloudSyncStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * A no-op sink: emitted statuses are discarded.
 */
object SyncStatusCollector : FlowCollector<CloudSyncStatus> {
    override suspend fun emit(value: CloudSyncStatus) {
        // Status changes are only observed here; nothing else is done with them
    }
}
