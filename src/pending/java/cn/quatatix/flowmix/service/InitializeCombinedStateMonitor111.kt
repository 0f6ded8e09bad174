package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.data.WebSocketState
import cn.quatatix.flowmix.sync.CloudSyncManager
import kotlinx.coroutines.flow.MutableStateFlow

private suspend fun initializeCombinedStateMonitor(
    manager: CloudSyncManager,
    wsConnectedFlow: MutableStateFlow<Boolean>
) {
    // Only AUTHENTICATED counts as connected; a merely open socket reports false. Collect suspends
    // for the flow's lifetime.
    manager.connectionState.collect { state ->
        wsConnectedFlow.value = (state == WebSocketState.AUTHENTICATED)
    }
}
