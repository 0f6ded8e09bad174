package cn.quatatix.flowmix.ui

/**
 * 主界面状态
 */
data class UiState(
    val isEffectEnabled: Boolean = false,
    val hasEqData: Boolean = false
)
