/*
 * Handles JSON requests sent from a Vela OS watch and answers each one by pushing a fresh
 * FlowmixWearableState snapshot through the registered VelaOSHandler. handleMessage decodes the
 * payload with Gson into a map and, on a background coroutine, hands it by type to the toggle,
 * EQ-select or state-request handler; each of these ends by calling broadcastStateToVela. The
 * snapshot is built from the current audio device, its stored config and the Flowmix switch state.
 * Until setVelaOSHandler receives a non-null handler, every broadcast quietly does nothing, so it
 * must be called before the watch can see any reply.
 */
package cn.quatatix.flowmix.vela

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import cn.quatatix.flowmix.audio.ConfigApplier
import cn.quatatix.flowmix.data.FrequencyBand
import cn.quatatix.flowmix.service.FlowmixToggleManager
import cn.quatatix.flowmix.storage.DeviceConfigManager
import cn.quatatix.flowmix.wearable.EqHistoryItemSimple
import cn.quatatix.flowmix.wearable.FlowmixWearableState

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Vela OS 消息处理器
 */
@SuppressLint("StaticFieldLeak")
class VelaMessageHandler(private val context: Context) {
    /**
     * Holds the one shared instance, created lazily with double-checked locking.
     */
    companion object {
        private const val TAG = "VelaMessageHandler"

        /**
         * Volatile makes an instance written inside the synchronized block visible to the
         * lock-free first read on other threads.
         */
        @Volatile
        private var instance: VelaMessageHandler? = null

        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): VelaMessageHandler {
            // The second null check inside the lock stops two racing threads from each building an
            // instance; the application context is stored so the singleton never pins an Activity.
            return instance ?: synchronized(this) {
                instance ?: VelaMessageHandler(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val gson = Gson()
    /**
     * SupervisorJob means one failed message coroutine does not cancel the scope, so later
     * messages still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val toggleManager = FlowmixToggleManager
    private val deviceConfigManager = DeviceConfigManager.getInstance(context)
    /**
     * A getter, so the manager is fetched again on each use rather than cached.
     */
    private val audioDeviceManager get() = toggleManager.getAudioDeviceManager(context)
    /**
     * Stays null until setVelaOSHandler is called.
     */
    private var velaOSHandler: VelaOSHandler? = null

    /**
     * 处理接收到的消息
     */
    fun handleMessage(type: String, data: ByteArray) {
        // Each message runs in its own coroutine and handleMessage returns at once, so several
        // messages can run at the same time and finish out of order.
        scope.launch {
            try {
                // Gson turns JSON numbers into Double inside a Map, which is why the toggle
                // handler accepts Number; a null result ends the coroutine with no reply.
                val request = gson.fromJson(String(data), Map::class.java) ?: return@launch
                // An unknown type gets no reply, and the type string passed on is not used when
                // the state is sent.
                when (type) {
                    "toggle_flowmix" -> handleToggleFlowmix(type, request)
                    "select_eq" -> handleSelectEq(type, request)
                    "request_state" -> handleRequestState(type)
                    else -> {
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 广播当前状态到 Vela OS（推送）
     */
    suspend fun broadcastStateToVela(type: String) {
        // The handler is read once, so a later setVelaOSHandler call does not change the target of
        // this send.
        val handler = velaOSHandler ?: return
        try {
            val state = getCurrentState()
            handler.broadcastState(state)
        } catch (e: Exception) {
            // 发送失败，静默处理
        }
    }

    /**
     * 获取当前状态数据
     */
    private suspend fun getCurrentState(): FlowmixWearableState {
        return withContext(Dispatchers.IO) {
            val currentDevice = audioDeviceManager.deviceMonitor.currentDevice.value
            // The config is looked up only when a device is present; a null here selects the
            // fallbacks below.
            val deviceConfig = currentDevice?.let { device ->
                deviceConfigManager.getDeviceConfig(device.id)
            }

            // Example: with no device, this gives name "未知设备", an empty type, EQ name "无" and an
            // empty history; each history entry keeps only its name, sound source id and
            // timestamp.
            FlowmixWearableState(
                // Flowmix 开关状态
                isEnabled = toggleManager.isFlowmixEnabled().value,

                // 当前音频设备
                deviceName = currentDevice?.name ?: "未知设备",
                deviceType = currentDevice?.type?.name.orEmpty(),

                // 当前 EQ 与 EQ 历史
                currentEqName = deviceConfig?.let { ConfigApplier.createConfiguration(it).presetName } ?: "无",
                eqHistory = deviceConfig?.autoEqHistory?.entries.orEmpty().map { EqHistoryItemSimple(it.name, it.soundSourceId, it.timestamp) }
            )
        }
    }

    /**
     * 处理请求状态
     */
    suspend fun handleRequestState(type: String) {
        try {
            broadcastStateToVela(type)
        } catch (e: Exception) {
        }
    }

    /**
     * 处理选择 EQ
     */
    suspend fun handleSelectEq(type: String, request: Map<*, *>) {
        try {
            // A missing or non-string eq_name returns with no broadcast, unlike the other paths
            // here.
            val eqName = request["eq_name"] as? String ?: return

            // 找不到设备、配置或预设时跳过保存，仍然广播状态
            run {
                // return@run leaves only this block, so the state is still broadcast below.
                val currentDevice = audioDeviceManager.deviceMonitor.currentDevice.value ?: return@run
                val deviceConfig = deviceConfigManager.getDeviceConfig(currentDevice.id)
                    ?: return@run

                // An exact name match; if names repeat, the first entry in the list wins.
                val eqPreset = deviceConfig.autoEqHistory?.entries?.firstOrNull { it.name == eqName }
                    ?: return@run

                val peqConfig = eqPreset.peqConfig
                // The curve is stored under the preset's own name, which always equals the
                // requested eq_name because of the match above.
                val rawConfig = eqPreset.autoEqData
                // The device's other settings are read back and saved unchanged, so only the PEQ,
                // the raw curve and the preset name change.
                val autoAdjustPreamp = deviceConfig.autoAdjustPreamp
                val targetPreamp = deviceConfig.targetPreamp
                val equalLoudnessCompensation = deviceConfig.equalLoudnessCompensation
                val volumeMemory = deviceConfig.volumeMemory
                val preampStrategy = deviceConfig.preampStrategy
                val manualPreampSafetyMargin = deviceConfig.manualPreampSafetyMargin
                // With no saved band gains, every band defaults to level 1.
                val bandGainConfig = deviceConfig.bandGainConfig.takeIf { it.isNotEmpty() } ?: mapOf(
                    FrequencyBand.SUB_BASS to 1f,
                    FrequencyBand.BASS to 1f,
                    FrequencyBand.LOW_MID to 1f,
                    FrequencyBand.MID to 1f,
                    FrequencyBand.UPPER_MID to 1f,
                    FrequencyBand.PRESENCE to 1f,
                    FrequencyBand.BRILLIANCE to 1f
                )

                // The arguments are positional, so their order must match the parameter list of
                // savePeqAndRawConfig.
                deviceConfigManager.savePeqAndRawConfig(
                    currentDevice,
                    peqConfig,
                    rawConfig,
                    eqPreset.name,
                    autoAdjustPreamp,
                    targetPreamp,
                    preampStrategy,
                    manualPreampSafetyMargin,
                    bandGainConfig,
                    equalLoudnessCompensation,
                    volumeMemory,
                    deviceConfig.loudnessCompensation,
                    deviceConfig.caseTuning
                )

                // The config is applied only after the save, so it uses the newly stored preset.
                toggleManager.applyCurrentDeviceConfig(silent = true)
            }

            broadcastStateToVela(type)
        } catch (e: Exception) {
            // The watch is told the state that stands after the failure.
            Log.e(TAG, "应用所选预设失败", e)
            // The watch is still sent the current state after a failure.
            broadcastStateToVela(type)
        }
    }

    /**
     * 处理切换 Flowmix
     */
    suspend fun handleToggleFlowmix(type: String, request: Map<*, *>) {
        try {
            // 兼容 Boolean / String / 数字 三种 Gson 解析后的类型
            val desiredState = when (val raw = request["flowmix_enabled"]) {
                is Boolean -> raw
                is String -> raw.toBoolean()
                is Number -> raw.toInt() != 0
                else -> {
                    return
                }
            }
            val currentState = toggleManager.isFlowmixEnabled().value

            // When the switch already matches, nothing is toggled but the state is still
            // broadcast.
            if (currentState == desiredState) {
                Log.d(TAG, "状态已经是 $desiredState，跳过切换")
                // 但仍然广播状态给 Vela OS，让用户看到当前状态
                // 不 return，继续执行 broadcastStateToVela
            } else {
                // 必须切换到主线程执行 Toggle 操作
                withContext(Dispatchers.Main) {
                    // 调用 FlowmixToggleManager 的 toggleFlowmix 方法
                    // 这里传入当前的状态，让它自己计算应该切换到什么状态
                    toggleManager.toggleFlowmix(context, currentState)
                }

                // 等待状态变化
                delay(300)
            }

            // 发送新状态
            broadcastStateToVela(type)
        } catch (e: Exception) {
        }
    }

    /**
     * 设置 Vela OS 处理器
     */
    fun setVelaOSHandler(handler: VelaOSHandler?) {
        // Passing null stops all later broadcasts.
        this.velaOSHandler = handler
    }
}
