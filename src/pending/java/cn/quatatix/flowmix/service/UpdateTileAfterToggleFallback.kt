package cn.quatatix.flowmix.service

/**
 * 更新磁贴状态
 */
internal suspend fun FlowmixToggleManager.updateTileAfterToggleFallback(newState: Boolean) {
    // Does nothing when appContext is null.
    this.appContext?.let {
        FlowmixQuickSettingsTileService.updateTileFromApp(it, newState)
    }
}
