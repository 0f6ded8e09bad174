/*
 * Mirrors the sync manager's connection state into a boolean flow, writing one value per collected
 * state.
 */
package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.data.WebSocketState
import cn.quatatix.flowmix.sync.CloudSyncManager
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 观察 CloudSyncManager.connectionState 并映射为当前服务实例的 WS 连接状态
 *
 * 仅在已认证 (AUTHENTICATED) 时视为已连接。
 */
internal suspend fun observeWsConnection(
    manager: CloudSyncManager,
    wsConnectedFlow: MutableStateFlow<Boolean>
) {
    // collect suspends the caller until the source flow ends or the coroutine is cancelled, so run
    // this in its own coroutine.
    manager.connectionState.collect { state ->
        wsConnectedFlow.value = state == WebSocketState.AUTHENTICATED
    }
}
