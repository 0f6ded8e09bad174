package cn.quatatix.flowmix.service

import kotlinx.coroutines.flow.combine

/**
 * 启动设备变更监听
 */
internal suspend fun FlowmixToggleManager.startDeviceChangeMonitoring() {
    try {
        // Returns silently unless all three managers are set.
        val deviceMgr = audioDeviceManager ?: return
        val configManager = deviceConfigManager ?: return
        val prefsManager = localDevicePreferencesManager ?: return

        // Emits whenever either flow changes, so a device-list change alone also re-runs the
        // handler; deviceList itself is unused.
        combine(
            deviceMgr.currentDeviceFlow,
            deviceMgr.deviceListFlow
        ) { currentDevice, deviceList ->
            Pair(currentDevice, deviceList)
        }.collect { (currentDevice, deviceList) ->
            handleDeviceChangeInInvisibleMode(configManager, currentDevice)
        }
    } catch (e: Exception) {
    }
}
