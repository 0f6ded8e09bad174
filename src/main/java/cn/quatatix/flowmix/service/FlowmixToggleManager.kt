/*
 * Process-wide controller that switches the Flowmix audio effect on and off and applies per-device
 * EQ configurations for quick-settings tiles, the watch, volume changes and a UI-less background
 * mode. initialize must run first: it stores the application context and builds the shared
 * managers, which the other methods then reach through nullable fields. Work is launched on a
 * supervisor-backed Default-dispatcher scope, and effect configuration switches to the main
 * thread. Enable and disable changes are serialized by stateMutex. The enabled state is held in a
 * StateFlow and persisted through PreferencesManager, while the invisible-background fields carry
 * gain, loudness and EQ state between the main screen and background mode.
 */
package cn.quatatix.flowmix.service

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import cn.quatatix.flowmix.audio.AudioDeviceManager
import cn.quatatix.flowmix.audio.AudioEffectHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import cn.quatatix.flowmix.audio.AudioEffectManager
import cn.quatatix.flowmix.audio.ConfigApplier
import cn.quatatix.flowmix.audio.DeviceConfiguration
import cn.quatatix.flowmix.audio.RingerStateMonitor
import cn.quatatix.flowmix.audio.SoundManager
import cn.quatatix.flowmix.audio.VolumeMemoryManager
import cn.quatatix.flowmix.data.DeviceConfig
import cn.quatatix.flowmix.data.EqData
import cn.quatatix.flowmix.storage.DeviceConfigManager
import cn.quatatix.flowmix.storage.LocalDevicePreferencesManager
import cn.quatatix.flowmix.storage.PreferencesManager
import cn.quatatix.flowmix.ui.MainViewModel
import cn.quatatix.flowmix.wear.WearMessageHandler
import java.lang.ref.WeakReference

/**
 * A singleton, so tile, watch and UI callers share one set of managers and one enabled flag.
 */
object FlowmixToggleManager {

    private const val TAG = "FlowmixToggleManager"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its sibling coroutines.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Serializes state changes; it is not reentrant, so nothing that holds it calls
     * performFlowmixStateChange.
     */
    internal val stateMutex = Mutex()

    /**
     * initialize stores only the application context here, never an Activity, and the lint
     * suppression covers the static Context field.
     */
    @SuppressLint("StaticFieldLeak")
    internal var appContext: Context? = null

    /**
     * Backing flow for the enabled state, exposed read-only through isFlowmixEnabled(). It is
     * written by performFlowmixStateChange, updateFlowmixState and entry into invisible mode.
     */
    internal val _isFlowmixEnabled = MutableStateFlow(false)
    /**
     * Set to true after a configuration applies successfully in the retry path; nothing in this
     * object sets it back to false.
     */
    internal val _hasValidEqData = MutableStateFlow(false)
    /**
     * True from registerMainViewModel until unregisterMainViewModel.
     */
    internal val _isAppRunning = MutableStateFlow(false)

    internal var audioEffectManager: AudioEffectManager? = null
    internal var audioDeviceManager: AudioDeviceManager? = null
    internal var deviceConfigManager: DeviceConfigManager? = null
    internal var localDevicePreferencesManager: LocalDevicePreferencesManager? = null
    /**
     * Being lateinit, reading this before initialize throws UninitializedPropertyAccessException;
     * onSystemVolumeChanged and the configuration paths read it directly.
     */
    internal lateinit var volumeMemoryManager: VolumeMemoryManager
    internal var ringerStateMonitor: RingerStateMonitor? = null
    internal var preferencesManager: PreferencesManager? = null
    internal var soundManager: SoundManager? = null
    internal var wearMessageHandler: WearMessageHandler? = null
    /**
     * A weak reference, so this object does not keep the ViewModel alive after its screen is gone.
     */
    internal var mainViewModelRef: WeakReference<MainViewModel>? = null
    /**
     * Cancelled before each new registration and on unregister, so at most one follower job runs
     * at a time.
     */
    private var mainViewModelJob: Job? = null

    /**
     * Hands out the current effect manager, created on first use.
     */
    internal val audioEffectHolder = AudioEffectHolder {
        // Reuses the field when it is set, otherwise builds a manager and stores it; appContext!!
        // throws if initialize has not run.
        audioEffectManager ?: AudioEffectManager(appContext!!).also { audioEffectManager = it }
    }

    /**
     * True from enterInvisibleBackgroundModeInternal until exitInvisibleBackgroundMode; toggles
     * and config applies check it to decide whether to update the saved background state.
     */
    internal var isInInvisibleBackgroundMode = false
    /**
     * Set only while enterInvisibleBackgroundMode holds stateMutex; the finally block clears it
     * even when entry fails.
     */
    internal var isEnteringInvisibleBackground = false
    /**
     * Latest EQ curve seen in background mode, returned inside SavedState on exit.
     */
    internal var invisibleBackgroundEqData: EqData? = null
    internal var invisibleBackgroundGlobalGain = 0f
    internal var invisibleBackgroundLoudnessCompensation = false
    internal var invisibleBackgroundEqualLoudnessCompensation = false
    internal var lastFeedbackTime = 0L

    /**
     * 应用配置到音频效果管理器（带重试机制）
     */
    private suspend fun applyAudioConfigWithRetry(
        context: Context,
        configuration: DeviceConfiguration,
        currentVolume: Int,
        maxRetries: Int = 3
    ) {
        // One applier is shared by all attempts.
        val configManager = ConfigApplier(context)
        // With the default of 3, failures on attempts 1 and 2 are swallowed and retried at once
        // with no delay, while attempt 3 rethrows so the caller sees the last error.
        for (attempt in 1..maxRetries) {
            try {
                // 在主线程应用配置，失败时抛出异常以便重试
                withContext(Dispatchers.Main) {
                    // When audioEffectManager is null the block does nothing, and the loop still
                    // returns as if it had succeeded.
                    audioEffectManager?.let { audioEffectMgr ->
                        val result = configManager.apply(audioEffectMgr, configuration, currentVolume, true)

                        // Only a successful apply enables the effect, marks valid EQ data and
                        // pushes true to the tile.
                        if (result.success) {
                            audioEffectMgr.setEnabled(true)
                            _hasValidEqData.value = true
                            appContext?.let {
                                FlowmixQuickSettingsTileService.updateTileFromApp(it, true)
                            }
                        } else {
                            throw RuntimeException("applyConfiguration 失败: ${result.message}")
                        }
                    }
                }
                // The first attempt that does not throw ends the loop.
                return
            } catch (e: Exception) {
                if (attempt == maxRetries) throw e
            }
        }
    }

    /**
     * 应用当前设备配置
     * @param silent 是否静默模式，跳过需要显示UI的操作（如EQ弹窗）
     */
    fun applyCurrentDeviceConfig(silent: Boolean = false) {
        // Returns immediately; the lookup and apply run later on the scope, and a missing current
        // device config only logs a warning.
        scope.launch {
            val deviceConfig = deviceConfigManager?.getCurrentDeviceConfig()
            if (deviceConfig != null) {
                applyDeviceConfigInBackground(deviceConfig, silent = silent)
            } else {
                Log.w(TAG, "无法应用配置：找不到当前设备配置")
            }
        }
    }

    /**
     * 在后台应用设备配置
     * @param prefsManager 可选的本地设备偏好管理器引用，避免重复创建实例
     * @param silent 是否静默模式，为true时不显示EQ选择弹窗
     */
    internal fun applyDeviceConfigInBackground(deviceConfig: DeviceConfig, prefsManager: LocalDevicePreferencesManager? = null, silent: Boolean = false) {
        // Everything runs inside one try, so any exception, including a failed appContext!!, is
        // logged rather than rethrown.
        scope.launch {
            try {
                // Picks the explicit argument first, then the shared field, and only then builds a
                // new instance.
                val localPrefManager = (prefsManager
                    ?: (localDevicePreferencesManager ?: LocalDevicePreferencesManager(appContext!!)))

                // --- 兼容性处理：没有新版本配置时，应用全局 AutoEQ 配置 ---
                if (deviceConfig.peqData == null && deviceConfig.rawConfigs == null) {
                    if (deviceConfig.autoEqConfig != null) {
                        val autoEq = deviceConfig.autoEqConfig!!
                        applyAutoEqInInvisibleMode(autoEq.eqData, autoEq.enabled, autoEq.gain)
                    }
                } else {
                    // --- 直接模式（Direct Mode）：从 DeviceConfiguration 应用 ---
                    // 兜底：AudioEffectManager 可能尚未初始化，尝试按需创建
                    if (audioEffectManager == null && appContext != null) {
                        audioEffectManager = AudioEffectManager(appContext!!)
                    }
                    if (audioEffectManager == null) {
                        Log.e(TAG, "无法应用新版本配置：AudioEffectManager 未初始化")
                    } else {
                        val configApplier = ConfigApplier(appContext!!)
                        // Built even when Flowmix is off, so the invisible-mode snapshot below can
                        // still be refreshed.
                        val directConfig = configApplier.build(deviceConfig)

                        // Read once; when the value is false nothing is applied now and the config
                        // is only logged.
                        val isFlowmixEnabled = _isFlowmixEnabled.value
                        // 在主线程将配置应用到音频效果管理器
                        if (isFlowmixEnabled && audioEffectManager != null) {
                            withContext(Dispatchers.Main) {
                                try {
                                    // 读取记忆的音量，默认 50
                                    val currentVolume = volumeMemoryManager?.calculateCurrentVolume() ?: 50

                                    Log.d(TAG, "应用新版本配置: ${deviceConfig.deviceName}, 音量: $currentVolume, 预设: ${directConfig.presetName}")

                                    // A single attempt, unlike the retry path. A failure is only
                                    // logged and leaves the enabled state and tile as they are.
                                    val result = configApplier.apply(audioEffectManager!!, directConfig, currentVolume, true)

                                    if (result.success) {
                                        Log.d(TAG, "✓ 后台应用完整配置成功: ${deviceConfig.deviceName}")

                                        // 配置已应用，通知 MainViewModel 重新加载配置
                                        mainViewModelRef?.get()?.let {
                                            Log.d(TAG, "通知 MainViewModel 重新加载配置以同步 UI")
                                        }
                                    } else {
                                        Log.e(TAG, "✗ 后台应用完整配置失败: ${result.message}")
                                    }
                                } catch (e: Exception) {
                                    Log.e(TAG, "应用完整配置异常", e)
                                }
                            }
                        } else {
                            Log.d(TAG, "下次启用 Flowmix 时将自动加载此配置: ${deviceConfig.deviceName}")
                        }

                        // 更新隐身后台模式的状态
                        if (isInInvisibleBackgroundMode) {
                            invisibleBackgroundEqData = directConfig.eqData
                            invisibleBackgroundLoudnessCompensation = directConfig.loudnessCompensation
                        }

                        // 非静默模式下同步到穿戴设备
                        if (!silent) {
                            wearMessageHandler?.notifyConfigChanged()
                        }
                    }
                }

                // Silent mode stops after applying, skipping both the auto-enable step and the EQ
                // dialog.
                if (silent) {
                    Log.d(TAG, "静默模式，跳过设备记忆功能检查")
                    return@launch
                }

                // 隐身模式下检查是否需要自动开启 Flowmix
                checkAndAutoEnableFlowmixInInvisibleMode(deviceConfig.deviceId, localPrefManager)

                // 设备存在EQ记忆时显示EQ选择弹窗
                if (localPrefManager.hasEqPreference(deviceConfig.deviceId)) {
                    // The dialog needs both an EQ memory for this device and a known current
                    // output device.
                    val audioDeviceInfo = audioDeviceManager?.deviceMonitor?.currentDevice?.value

                    if (audioDeviceInfo != null) {
                        val deviceName = deviceConfig.deviceName
                        appContext?.let {
                            EQSelectorDialogService.showEQSelector(it, audioDeviceInfo, deviceName)
                            Log.d(TAG, "已触发EQ选择弹窗")
                        }
                    } else {
                        Log.w(TAG, "无法获取当前音频设备信息，无法显示EQ选择弹窗")
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "应用当前设备配置失败", e)
            }
        }
    }

    /**
     * 在状态锁内进入隐身后台模式
     */
    fun enterInvisibleBackgroundMode(
        callerInfo: String,
        currentFlowmixState: Boolean,
        currentGlobalGain: Float,
        isLoudnessCompensationEnabled: Boolean,
        isEqualLoudnessCompensationEnabled: Boolean,
        currentEqData: EqData?,
        existingAudioEffectManager: AudioEffectManager?,
        forceRecreateAudioEffectManager: Boolean
    ) {
        // Returns at once. The work then waits for stateMutex, so it queues behind any toggle that
        // is in progress.
        scope.launch {
            stateMutex.withLock {
                try {
                    isEnteringInvisibleBackground = true
                    // While the lock is held, the internal method calls applyAudioConfigWithRetry
                    // directly, never performFlowmixStateChange, which would wait on this same
                    // lock.
                    enterInvisibleBackgroundModeInternal(
                        currentFlowmixState,
                        currentGlobalGain,
                        isLoudnessCompensationEnabled,
                        isEqualLoudnessCompensationEnabled,
                        currentEqData,
                        existingAudioEffectManager,
                        forceRecreateAudioEffectManager,
                        callerInfo
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "进入隐身后台模式失败", e)
                } finally {
                    isEnteringInvisibleBackground = false
                }
            }
        }
    }

    /**
     * 初始化管理器（每个应用进程一次）：设置、设备配置、音量记忆、输出设备与音量监听
     */
    @Synchronized
    internal fun initialize(context: Context) {
        // Any later call returns at once, whatever context it passes.
        if (appContext != null) return
        val ctx = context.applicationContext
        appContext = ctx
        preferencesManager = PreferencesManager(ctx)
        deviceConfigManager = DeviceConfigManager.getInstance(ctx)
        localDevicePreferencesManager = LocalDevicePreferencesManager(ctx)
        volumeMemoryManager = VolumeMemoryManager(ctx)
        soundManager = SoundManager()
        wearMessageHandler = WearMessageHandler.getInstance(ctx)
        audioDeviceManager = AudioDeviceManager(ctx)
        ringerStateMonitor = RingerStateMonitor(ctx) { stream -> onSystemVolumeChanged(stream) }
        // Device monitoring starts asynchronously, so initialize returns before it begins.
        scope.launch { startDeviceChangeMonitoring() }
    }

    /**
     * 系统音量变化（铃声监听、保活服务的音量键监听）：更新音量记忆并按新音量重新应用等响补偿
     */
    internal fun onSystemVolumeChanged(stream: Int) {
        scope.launch {
            // Both steps share one coroutine, so the volume update always runs before the stream
            // handling.
            onVolumeChanged(volumeMemoryManager.calculateCurrentVolume(), _isFlowmixEnabled.value)
            handleAudioStreamChangeInInvisibleMode(stream)
        }
    }

    /**
     * appContext doubles as the initialized marker because initialize assigns it first.
     */
    fun isInitialized(): Boolean = appContext != null

    /**
     * 初始化设置（主界面创建时调用）
     */
    fun initializePreferences(context: Context) {
        initialize(context)
        // Passes the current invisible-mode flag to the suspending overload.
        scope.launch { initializePreferences(isInInvisibleBackgroundMode) }
    }

    fun isFlowmixEnabled(): StateFlow<Boolean> = _isFlowmixEnabled.asStateFlow()

    fun getAudioDeviceManager(context: Context): AudioDeviceManager {
        initialize(context)
        // initialize assigns this field whenever it sets up, so it is non-null after that call
        // returns.
        return audioDeviceManager!!
    }

    /**
     * 切换 Flowmix（快捷设置磁贴、手表）
     * @param currentState 切换前的状态
     */
    fun toggleFlowmix(context: Context, currentState: Boolean) {
        initialize(context)
        // Taken from the caller's view rather than from _isFlowmixEnabled: currentState true
        // always asks for off.
        val newState = !currentState
        scope.launch {
            val currentDevice = audioDeviceManager?.deviceMonitor?.currentDevice?.value
            // The invisible path needs a known device; without one the general path handles the
            // toggle.
            if (isInInvisibleBackgroundMode && currentDevice != null) {
                toggleFlowmixInInvisibleMode(currentDevice, newState)
            } else {
                applyToggleStateChange(newState)
            }
        }
    }

    /**
     * 更新 Flowmix 状态
     * @param applyEffect 为 false 时只同步内存与持久化状态，音效不变
     */
    fun updateFlowmixState(enabled: Boolean, applyEffect: Boolean) {
        // true goes through the locked asynchronous path, while false writes the flow and
        // preferences synchronously, without the lock and without touching the effect.
        if (applyEffect) {
            scope.launch { performFlowmixStateChange(enabled) }
        } else {
            _isFlowmixEnabled.value = enabled
            preferencesManager?.setFlowmixEnabled(enabled)
        }
    }

    /**
     * 执行 Flowmix 开关
     * 开启时按当前设备配置应用音效（带重试），重试后仍失败则报告失败并回到关闭状态
     */
    suspend fun performFlowmixStateChange(newState: Boolean) {
        // Tracks what actually happened. It starts as the request and becomes false if enabling
        // fails, and the sound and tile use it after the lock is released.
        var enabled = newState
        stateMutex.withLock {
            // Published before the effect is applied, so observers briefly see true even when
            // enabling later fails and flips it back.
            _isFlowmixEnabled.value = newState
            preferencesManager?.setFlowmixEnabled(newState)
            if (newState) {
                try {
                    applyAudioConfigWithRetry()
                } catch (e: Exception) {
                    Log.e(TAG, "开启 Flowmix 失败: ${e.message}")
                    enabled = false
                    _isFlowmixEnabled.value = false
                    preferencesManager?.setFlowmixEnabled(false)
                }
            } else {
                // Disabling makes one attempt and has no retry or revert.
                withContext(Dispatchers.Main) {
                    audioEffectManager?.setEnabled(false)
                }
            }
        }
        // Sound and tile feedback run outside the lock, so they do not hold up other state
        // changes.
        soundManager?.let { playFlowmixSoundEffect(enabled, it) }
        updateTileAfterToggle(enabled)
    }

    /**
     * 按当前设备配置和当前音量应用音效（带重试机制）；没有当前设备配置时只启用音效
     */
    internal suspend fun applyAudioConfigWithRetry() {
        // Throws NullPointerException if initialize has not run.
        val context = appContext!!
        val deviceConfig = deviceConfigManager?.getCurrentDeviceConfig()
        if (deviceConfig == null) {
            // With no current device config, the holder is passed on instead of building a
            // configuration.
            applyFlowmixStateChange(audioEffectHolder)
            return
        }
        if (audioEffectManager == null) {
            audioEffectManager = AudioEffectManager(context)
        }
        // An exception from the final attempt reaches performFlowmixStateChange, which turns the
        // state back off.
        applyAudioConfigWithRetry(context, ConfigApplier.createConfiguration(deviceConfig), volumeMemoryManager.calculateCurrentVolume())
    }

    /**
     * 应用 AutoEQ（没有 PEQ 与原始 EQ 的配置）
     * Flowmix 关闭时只记录，开启时按当前音量应用
     */
    internal suspend fun applyAutoEqInInvisibleMode(eqData: EqData?, enabled: Boolean, gain: Float) {
        // The curve is recorded even while Flowmix is off, so a later exit returns the latest one.
        if (isInInvisibleBackgroundMode) {
            invisibleBackgroundEqData = eqData
        }
        // Flowmix off: record only, build nothing.
        if (!_isFlowmixEnabled.value) return
        val context = appContext!!
        if (audioEffectManager == null) {
            audioEffectManager = AudioEffectManager(context)
        }
        // For example, enabled=false keeps presetName and gain but leaves eqData null. Equal
        // loudness comes from the current device config and is null when there is none.
        val configuration = DeviceConfiguration(
            presetName = eqData?.name,
            eqData = eqData.takeIf { enabled },
            globalGain = gain,
            equalLoudnessCompensation = deviceConfigManager?.getCurrentDeviceConfig()?.equalLoudnessCompensation
        )
        // Errors propagate; when this is called from applyDeviceConfigInBackground, the outer try
        // logs them.
        applyAudioConfigWithRetry(context, configuration, volumeMemoryManager.calculateCurrentVolume())
    }

    /**
     * 在无UI模式下按当前音量重新应用当前设备配置
     */
    internal suspend fun applyDeviceConfigurationInInvisibleMode(deviceConfig: DeviceConfig) {
        Log.d(TAG, "按音量重新应用配置: ${deviceConfig.deviceName}")
        // Resolves to the performFlowmixStateChange overload that takes the holder, not the
        // Boolean one above.
        performFlowmixStateChange(audioEffectHolder)
    }

    /**
     * 隐身模式下，有 EQ 记忆的设备连接时自动开启 Flowmix
     */
    internal suspend fun checkAndAutoEnableFlowmixInInvisibleMode(deviceId: String, prefs: LocalDevicePreferencesManager) {
        // All three must hold: invisible mode, currently off, and an EQ memory for this device;
        // otherwise it is a no-op.
        if (isInInvisibleBackgroundMode && !_isFlowmixEnabled.value && prefs.hasEqPreference(deviceId)) {
            performFlowmixStateChange(true)
        }
    }

    /**
     * 读取当前设备的 AutoEQ 曲线
     */
    internal fun loadEqData(prefs: PreferencesManager): EqData? {
        // Null when there is no current device config or it has no autoEqConfig.
        return deviceConfigManager?.getCurrentDeviceConfig()?.autoEqConfig?.eqData
    }

    /**
     * 反馈 Flowmix 状态（磁贴与手表）；等待音量稳定的反馈延迟更新磁贴
     */
    internal fun notifyFlowmixState(newState: Boolean, feedback: FlowmixToggleFeedback) {
        Log.d(TAG, "状态反馈: $newState (${feedback.source})")
        scope.launch {
            // The feedback flag chooses a delayed or an immediate tile update. The watch is
            // notified after either, in the same coroutine, so a delay postpones it too.
            if (feedback.hasWaitingForSettlementEffect) {
                delayThenUpdateTile(newState)
            } else {
                updateTileAfterToggle(newState)
            }
            wearMessageHandler?.notifyConfigChanged()
        }
    }

    /**
     * 注册主界面 ViewModel：跟随其界面状态，直到取消注册
     */
    fun registerMainViewModel(viewModel: MainViewModel) {
        // The reference and the running flag are set before the follower job is launched.
        mainViewModelRef = WeakReference(viewModel)
        _isAppRunning.value = true
        mainViewModelJob?.cancel()
        // The fully qualified name calls the package-level registerMainViewModel function, not
        // this member, so there is no self-recursion.
        mainViewModelJob = scope.launch { cn.quatatix.flowmix.service.registerMainViewModel(viewModel) }
    }

    fun unregisterMainViewModel() {
        // The job is cancelled before the reference is cleared.
        mainViewModelJob?.cancel()
        mainViewModelJob = null
        mainViewModelRef = null
        _isAppRunning.value = false
    }

    /**
     * 进入隐身后台模式：接管主界面的音效管理器与状态
     */
    private suspend fun enterInvisibleBackgroundModeInternal(
        currentFlowmixState: Boolean,
        currentGlobalGain: Float,
        isLoudnessCompensationEnabled: Boolean,
        isEqualLoudnessCompensationEnabled: Boolean,
        currentEqData: EqData?,
        existingAudioEffectManager: AudioEffectManager?,
        forceRecreate: Boolean,
        callerInfo: String
    ) {
        Log.d(TAG, "进入隐身后台模式: $callerInfo")
        isInInvisibleBackgroundMode = true
        // Overwrites the flow with the caller's state without writing preferences.
        _isFlowmixEnabled.value = currentFlowmixState
        invisibleBackgroundGlobalGain = currentGlobalGain
        invisibleBackgroundLoudnessCompensation = isLoudnessCompensationEnabled
        invisibleBackgroundEqualLoudnessCompensation = isEqualLoudnessCompensationEnabled
        invisibleBackgroundEqData = currentEqData
        // Reuses the main screen's manager unless recreation is forced.
        if (existingAudioEffectManager != null && !forceRecreate) {
            audioEffectManager = existingAudioEffectManager
            refreshAudioManager(audioEffectHolder)
        } else {
            // The old manager is released and the field cleared. When the state is on, the retry
            // path builds a new one and applies the current device config; when it is off, the
            // field stays null until something else creates it.
            existingAudioEffectManager?.release()
            audioEffectManager = null
            if (currentFlowmixState) {
                // An exception here reaches the catch in enterInvisibleBackgroundMode, which logs
                // it and leaves the enabled flow as set above.
                applyAudioConfigWithRetry()
            }
        }
    }

    /**
     * 退出隐身后台模式，交还音效管理器、设备管理器与保存的状态
     */
    fun exitInvisibleBackgroundMode(): InvisibleExitState {
        // Runs without stateMutex. It clears only the flag and hands out the current managers
        // without nulling the fields here.
        isInInvisibleBackgroundMode = false
        return InvisibleExitState(
            audioEffectManager = audioEffectManager,
            audioDeviceManager = audioDeviceManager,
            savedState = SavedState(invisibleBackgroundGlobalGain, invisibleBackgroundLoudnessCompensation, invisibleBackgroundEqData)
        )
    }

    /**
     * 隐身后台模式交还给主界面的对象与状态
     */
    data class InvisibleExitState(
        val audioEffectManager: AudioEffectManager?,
        val audioDeviceManager: AudioDeviceManager?,
        val savedState: SavedState?
    )

    /**
     * Snapshot of gain, loudness compensation and EQ as last recorded in background mode.
     */
    data class SavedState(
        val globalGain: Float,
        val isLoudnessCompensationEnabled: Boolean,
        val eqData: EqData?
    )
}
