/*
 * Suspends while collecting, copying each running value from the accessibility service into the
 * given flow.
 */
package cn.quatatix.flowmix.service

import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun initializeCombinedStateMonitor(overlayActiveFlow: MutableStateFlow<Boolean>) {
    FlowmixAccessibilityService.isRunning().collect { running ->
        overlayActiveFlow.value = running
    }
}
