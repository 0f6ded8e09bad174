/*
 * Passes the new on/off state to performFlowmixStateChange on the manager.
 */
package cn.quatatix.flowmix.service

/**
 * 设置 Flowmix 开关状态
 */
suspend fun FlowmixToggleManager.applyToggleStateChange(newState: Boolean) {
    this.performFlowmixStateChange(newState)
}
