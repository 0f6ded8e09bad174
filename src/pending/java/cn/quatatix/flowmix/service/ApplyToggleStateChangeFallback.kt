package cn.quatatix.flowmix.service

/**
 * 应用状态变化 (直接执行)
 */
internal suspend fun FlowmixToggleManager.applyToggleStateChangeFallback(newState: Boolean) {
    // Same as applyToggleStateChange; performs the change directly.
    this.performFlowmixStateChange(newState)
}
