/*
 * Mirrors each emitted UI state into FlowmixToggleManager's enabled and EQ-data flags, saves the
 * enabled flag in preferences, and refreshes the quick settings tile.
 */
package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.service.FlowmixToggleManager
import kotlinx.coroutines.flow.FlowCollector
import cn.quatatix.flowmix.ui.UiState

object MainViewModelStateCollector : FlowCollector<UiState> {
    override suspend fun emit(uiState: UiState) {
        // 在后台隐藏模式下，不更新UI相关状态
        if (FlowmixToggleManager.isInInvisibleBackgroundMode) {
            // In invisible background mode the whole update is skipped, so the flags, preferences
            // and tile keep their old values.
            return
        }

        val isEnabled = uiState.isEffectEnabled
        FlowmixToggleManager._isFlowmixEnabled.value = isEnabled
        FlowmixToggleManager._hasValidEqData.value = uiState.hasEqData

        // 保存修音开关状态
        FlowmixToggleManager.preferencesManager?.setFlowmixEnabled(isEnabled)

        // 更新通知栏Tile状态
        val context = FlowmixToggleManager.appContext
        if (context != null) {
            FlowmixQuickSettingsTileService.updateTileFromApp(context, isEnabled)
        }
    }
}
