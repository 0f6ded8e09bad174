package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.data.WebSocketState
import cn.quatatix.flowmix.sync.CloudSyncManager
import kotlinx.coroutines.flow.MutableStateFlow

private suspend fun initializeEnhancedNotification(
    manager: CloudSyncManager,
    wsConnectedFlow: MutableStateFlow<Boolean>
) {
    // Only AUTHENTICATED counts as connected; the collect call never returns normally.
    manager.connectionState.collect { state ->
        wsConnectedFlow.value = (state == WebSocketState.AUTHENTICATED)
    }
}
