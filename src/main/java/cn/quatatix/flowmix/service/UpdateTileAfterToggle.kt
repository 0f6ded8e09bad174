/*
 * Pushes newState to the quick settings tile, or does nothing when appContext is null.
 */
package cn.quatatix.flowmix.service

/**
 * 更新快捷设置磁贴状态
 */
suspend fun FlowmixToggleManager.updateTileAfterToggle(newState: Boolean) {
    this.appContext?.let {
        FlowmixQuickSettingsTileService.updateTileFromApp(it, newState)
    }
}
