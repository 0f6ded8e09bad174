/*
 * Forwards every UI state from the view model to MainViewModelStateCollector, suspending for as
 * long as collection lasts.
 */
package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.ui.MainViewModel

internal suspend fun registerMainViewModel(viewModel: MainViewModel) {
    // 监听UI状态变化
    viewModel.uiState.collect(MainViewModelStateCollector)
}
