/*
 * Handles a Flowmix toggle press in invisible mode by changing the device volume instead of the
 * real Flowmix state. It loads the per-device volume memory through volumeMemoryManager. It falls
 * back to performFlowmixStateChange when that memory is missing or invalid, when background
 * loudness compensation is on, or when anything throws. Otherwise it saves or restores the volume,
 * then applies or removes invisible mode, and on success records lastFeedbackTime and notifies
 * newState with TIMEOUT feedback.
 */
package cn.quatatix.flowmix.service

import cn.quatatix.flowmix.audio.AudioDevice

/**
 * FlowmixToggleManager 隐身模式扩展方法
 * 处理隐身模式下的音量控制逻辑
 */

/**
 * 隐身模式下的Flowmix状态切换
 * 核心逻辑：直接操作音量，不改变系统Flowmix实际状态
 */
suspend fun FlowmixToggleManager.toggleFlowmixInInvisibleMode(currentDevice: AudioDevice, newState: Boolean) {
    // Any exception from the memory or volume calls below ends in the catch block's plain
    // performFlowmixStateChange(newState).
    try {
        // 检查是否需要应用隐身模式
        val memory = volumeMemoryManager.loadVolumeMemory(currentDevice)
        // A null memory and one whose isValid() is false take the same path.
        if (memory == null || !memory.isValid()) {
            // 没有音量记忆或无效记忆，不进行隐身模式操作，直接切换Flowmix状态
            performFlowmixStateChange(newState)
            return
        }
        
        // 检查"背景后台响度补偿"开关
        val compensationEnabled = invisibleBackgroundLoudnessCompensation
        
        // Past this check compensationEnabled is always false, so the apply and remove calls below
        // always receive false.
        if (compensationEnabled) {
            // 如果背景后台响度补偿开启，直接切换 Flowmix 状态，不进行隐身模式操作
            performFlowmixStateChange(newState)
            return
        }
        
        // 背景后台响度补偿关闭，执行隐身逻辑
        if (newState) {
            // 第一次按下：保存当前音量
            volumeMemoryManager.saveVolumeMemory(currentDevice)
        } else {
            // 第二次按下：恢复到之前的音量
            volumeMemoryManager.restoreVolumeMemory(currentDevice)
        }
        
        // 应用或移除隐身模式
        val success = if (newState) {
            // 第一次按下：应用隐身模式
            volumeMemoryManager.applyInvisibleMode(
                currentDevice = currentDevice,
                compensationEnabled = compensationEnabled,
                onSuccess = {
                    // 立即反馈
                    lastFeedbackTime = System.currentTimeMillis()
                    notifyFlowmixState(newState, FlowmixToggleFeedback(
                        source = FeedbackSource.TIMEOUT,
                        hasWaitingForSettlementEffect = true
                    ))
                },
                onFailure = {
                    // 隐身模式应用失败，执行正常的 Flowmix 状态切换
                    performFlowmixStateChange(newState)
                }
            )
        } else {
            // 第二次按下：移除隐身模式
            volumeMemoryManager.removeInvisibleMode(
                currentDevice = currentDevice,
                compensationEnabled = compensationEnabled,
                onSuccess = {
                    // 立即反馈
                    lastFeedbackTime = System.currentTimeMillis()
                    notifyFlowmixState(newState, FlowmixToggleFeedback(
                        source = FeedbackSource.TIMEOUT,
                        hasWaitingForSettlementEffect = true
                    ))
                },
                onFailure = {
                    // 恢复失败，执行正常的 Flowmix 状态切换
                    performFlowmixStateChange(newState)
                }
            )
        }
        
        // 如果隐身模式操作失败，执行正常的 Flowmix 状态切换
        if (!success) {
            // success is the return value of applyInvisibleMode or removeInvisibleMode, and this
            // check runs in addition to whatever their onFailure callback already did.
            performFlowmixStateChange(newState)
        }
        
    } catch (e: Exception) {
        // 降级到正常的 Flowmix 状态切换
        performFlowmixStateChange(newState)
    }
}
