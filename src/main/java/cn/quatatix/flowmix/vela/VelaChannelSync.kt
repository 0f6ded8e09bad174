package cn.quatatix.flowmix.vela

import android.content.Context
import cn.quatatix.flowmix.service.FlowmixToggleManager
import cn.quatatix.flowmix.storage.DeviceConfigManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.drop

/**
 * Vela OS 状态同步通道
 *
 * Channel 0 pushes the current state to the connected Vela watches once. Channels 2 to 5 each
 * follow one source of that state (Flowmix on/off, the output device, the device configs, the
 * current device id) and push the state again whenever it changes, so they run until cancelled.
 */
object VelaChannelSync {

    private const val TYPE_STATE_UPDATE = "state_update"

    /**
     * For channels 2 to 5 this suspends until cancelled. The sources are state flows that never
     * complete.
     */
    suspend fun run(context: Context, channel: Int) {
        val handler = VelaMessageHandler.getInstance(context)
        val configManager = DeviceConfigManager.getInstance(context)
        // Any channel outside 2 to 5 takes the one-shot path and returns at once, not only channel
        // 0.
        val source: Flow<Any?> = when (channel) {
            2 -> FlowmixToggleManager.isFlowmixEnabled()
            3 -> FlowmixToggleManager.getAudioDeviceManager(context).deviceMonitor.currentDevice
            4 -> configManager.deviceConfigs
            5 -> configManager.currentDeviceId
            else -> return handler.broadcastStateToVela(TYPE_STATE_UPDATE)
        }
        // The current value is already on the watches, so only changes are pushed.
        source.drop(1).collect { handler.broadcastStateToVela(TYPE_STATE_UPDATE) }
    }
}
