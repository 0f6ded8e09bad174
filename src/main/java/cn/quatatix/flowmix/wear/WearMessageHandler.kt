/*
 * Answers requests from watches over the Wearable data layer. Every handler except handleOpenApp
 * runs its work inside answer, which clears canHandleRequests while the work runs and then replies
 * with the state. handleOpenApp starts the app and replies directly. getCurrentState builds the
 * state afresh on each send from FlowmixToggleManager and DeviceConfigManager, and it is sent as
 * Gson JSON on /flowmix/state. getInstance keeps one instance per process, bound to the
 * application context.
 */
package cn.quatatix.flowmix.wear

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import cn.quatatix.flowmix.audio.ConfigApplier
import cn.quatatix.flowmix.service.FlowmixToggleManager
import cn.quatatix.flowmix.storage.DeviceConfigManager
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Wearable
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Wear OS 消息处理器
 *
 * Handles what FlowmixWearListenerService receives from the watches connected through the
 * Wearable data layer. Each request is answered with the phone's state, a FlowmixWearState as
 * JSON on /flowmix/state; notifyConfigChanged pushes the same state to every connected watch.
 */
class WearMessageHandler private constructor(private val context: Context) {

    /**
     * False while a request is being handled, so a request arriving meanwhile (a second toggle
     * that would read the old state) is dropped rather than queued.
     */
    @JvmField
    @Volatile
    var canHandleRequests = true

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    @JvmField
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Kept as an internal var so it can be replaced; sendState uses whichever client is set at the
     * time of sending.
     */
    internal var messageClient: MessageClient = Wearable.getMessageClient(context)

    private val gson = Gson()

    fun notifyConfigChanged() {
        try {
            // The node lookup is asynchronous and sendState runs in the success listener, once for
            // each connected node. A failed lookup calls nothing here, and the catch only covers
            // exceptions thrown while the lookup is set up.
            Wearable.getNodeClient(context).connectedNodes.addOnSuccessListener { nodes ->
                nodes.forEach { sendState(it.id) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "通知手表配置变化失败: ${e.message}")
        }
    }

    /**
     * 有手表可达时推送当前状态
     */
    fun onNodesAvailable() {
        notifyConfigChanged()
    }

    /**
     * 处理请求状态
     */
    suspend fun handleRequestState(nodeId: String) {
        answer(nodeId) {}
    }

    /**
     * 处理切换 Flowmix
     */
    suspend fun handleToggleFlowmix(nodeId: String) {
        answer(nodeId) {
            // Read before the toggle because toggleFlowmix is given the current on/off value; the
            // tests pass false to turn Flowmix on.
            val currentState = FlowmixToggleManager.isFlowmixEnabled().value
            withContext(Dispatchers.Main) {
                FlowmixToggleManager.toggleFlowmix(context, currentState)
            }
            // 等待状态变化
            delay(300)
        }
    }

    /**
     * 处理选择 EQ：负载是当前设备 EQ 历史中的名称（UTF-8），找到时保存为设备的 AutoEQ 并应用；
     * 找不到时不做改变，仍然回复当前状态
     */
    suspend fun handleSelectEq(data: ByteArray, nodeId: String) {
        answer(nodeId) {
            val eqName = String(data, Charsets.UTF_8)
            // With no current output device there is nothing to select against: the block returns
            // early, and answer still sends the state.
            val currentDevice = FlowmixToggleManager.getAudioDeviceManager(context).deviceMonitor.currentDevice.value ?: return@answer
            val configManager = DeviceConfigManager.getInstance(context)
            // The payload must equal an entry name exactly; with duplicate names, the first entry
            // in the history list wins.
            val entry = configManager.getDeviceConfig(currentDevice)?.autoEqHistory?.entries?.firstOrNull { it.name == eqName }
                ?: return@answer
            // Applies only when the save reports success; otherwise the reply shows the unchanged
            // EQ.
            if (configManager.saveAutoEqConfig(currentDevice, entry.autoEqData)) {
                FlowmixToggleManager.applyCurrentDeviceConfig(silent = true)
            }
        }
    }

    /**
     * 处理打开应用
     */
    suspend fun handleOpenApp(nodeId: String) {
        try {
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                // FLAG_ACTIVITY_NEW_TASK is needed because the context held here is the
                // application context, not an activity.
                context.startActivity(it.setAction(ACTION_OPEN_APP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: Exception) {
            Log.e(TAG, "打开应用失败: ${e.message}")
        }
        // Not routed through answer, so canHandleRequests stays true while the app is being
        // opened.
        sendState(nodeId)
    }

    /**
     * Runs the request while no other is accepted, then answers the watch that sent it.
     */
    private suspend fun answer(nodeId: String, request: suspend () -> Unit) {
        // Cleared before the request and restored in finally, so a request that throws still
        // reopens the handler for the next one.
        canHandleRequests = false
        try {
            request()
        } catch (e: Exception) {
            Log.e(TAG, "处理手表请求失败: ${e.message}")
        } finally {
            canHandleRequests = true
        }
        // Sent after the flag is restored and even when the request threw, so the watch gets a
        // reply in either case.
        sendState(nodeId)
    }

    private fun sendState(nodeId: String) {
        // Serialized on every send, so the JSON reflects the state at that moment rather than a
        // cached copy.
        val data = gson.toJson(getCurrentState()).toByteArray(Charsets.UTF_8)
        messageClient.sendMessage(nodeId, PATH_STATE, data)
    }

    /**
     * 获取当前状态：开关、输出设备、当前 EQ 与该设备的 EQ 历史
     */
    private fun getCurrentState(): FlowmixWearState {
        val currentDevice = FlowmixToggleManager.getAudioDeviceManager(context).deviceMonitor.currentDevice.value
        val deviceConfig = currentDevice?.let { DeviceConfigManager.getInstance(context).getDeviceConfig(it) }
        // A missing device or config falls back to "未知设备", an empty type, "无" and an empty
        // history.
        return FlowmixWearState(
            isEnabled = FlowmixToggleManager.isFlowmixEnabled().value,
            deviceName = currentDevice?.name ?: "未知设备",
            deviceType = currentDevice?.type?.name.orEmpty(),
            currentEqName = deviceConfig?.let { ConfigApplier.createConfiguration(it).presetName } ?: "无",
            eqHistory = deviceConfig?.autoEqHistory?.entries.orEmpty().map { EqHistoryItemWear(it.name, it.soundSourceId, it.timestamp) }
        )
    }

    companion object {
        private const val TAG = "WearMessageHandler"
        private const val PATH_STATE = "/flowmix/state"
        private const val ACTION_OPEN_APP = "action_open_app"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: WearMessageHandler? = null

        fun getInstance(context: Context): WearMessageHandler {
            // Double-checked locking: the volatile read skips the lock once the instance exists,
            // and the second check inside synchronized stops two threads from both creating one.
            return instance ?: synchronized(this) {
                // Holds applicationContext, so the static instance never keeps an activity's
                // context.
                instance ?: WearMessageHandler(context.applicationContext).also { instance = it }
            }
        }
    }
}
