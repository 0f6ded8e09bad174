/*
 * Waits 200 ms, then pushes the new state to the quick settings tile, skipping the update when no
 * app context exists.
 */
package cn.quatatix.flowmix.service

import kotlinx.coroutines.delay

/**
 * 延迟更新Tile状态以确保状态稳定
 */
internal suspend fun delayThenUpdateTile(newState: Boolean) {
    // 等待200ms
    delay(200)

    val context = FlowmixToggleManager.appContext
    if (context != null) {
        FlowmixQuickSettingsTileService.updateTileFromApp(context, newState)
    }
}
