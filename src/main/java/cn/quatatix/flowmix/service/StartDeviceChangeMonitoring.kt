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
        // handler. The two flows reach combine on their own coroutines, so a pair can hold a
        // device that has just left beside the new list: only a listed device is handled.
        combine(
            deviceMgr.currentDeviceFlow,
            deviceMgr.deviceListFlow
        ) { currentDevice, deviceList ->
            Pair(currentDevice, deviceList)
        }.collect { (currentDevice, deviceList) ->
            if (deviceList.any { it.id == currentDevice.id }) {
                handleDeviceChangeInInvisibleMode(configManager, currentDevice)
            }
        }
    } catch (e: Exception) {
    }
}
