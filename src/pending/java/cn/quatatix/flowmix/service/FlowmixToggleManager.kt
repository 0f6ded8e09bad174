package cn.quatatix.flowmix.service

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import unnamed.AudioEffectManager
import unnamed.ConfigApplier
import unnamed.DeviceConfig
import unnamed.DeviceConfiguration
import unnamed.EqData
import unnamed.LocalDevicePreferencesManager

object FlowmixToggleManager {

    private const val TAG = "FlowmixToggleManager"

    /**
     * 应用配置到音频效果管理器（带重试机制）
     */
    private suspend fun applyAudioConfigWithRetry(
        context: Context,
        configuration: DeviceConfiguration,
        currentVolume: Int,
        maxRetries: Int = 3
    ) {
        val configManager = ConfigApplier(context)
        // Attempts run 1..maxRetries; maxRetries of 0 or less runs no attempt and returns without
        // applying anything or throwing.
        for (attempt in 1..maxRetries) {
            try {
                // 在主线程应用配置，失败时抛出异常以便重试
                withContext(Dispatchers.Main) {
                    // If audioEffectManager is null the block does nothing, no exception is
                    // thrown, and the call returns as if it had succeeded.
                    audioEffectManager?.let { audioEffectMgr ->
                        val result = configManager.apply(audioEffectMgr, configuration, currentVolume, true)

                        if (result.success) {
                            audioEffectMgr.setEnabled(true)
                            _hasValidEqData.value = true
                            appContext?.let {
                                FlowmixQuickSettingsTileService.updateTileFromApp(it, true)
                            }
                        } else {
                            // Throwing is what turns a reported failure into another attempt;
                            // without it the loop would return after the first try.
                            throw RuntimeException("applyConfiguration 失败: ${result.message}")
                        }
                    }
                }
                // Returning on the first success stops later attempts from applying the same
                // configuration again.
                return
            } catch (e: Exception) {
                // Only the last attempt's exception reaches the caller; earlier failures are
                // dropped and the next attempt starts at once, with no delay.
                if (attempt == maxRetries) throw e
            }
        }
    }

    /**
     * 应用当前设备配置
     * @param silent 是否静默模式，跳过需要显示UI的操作（如EQ弹窗）
     */
    private fun applyCurrentDeviceConfig(silent: Boolean = false) {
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
    private fun applyDeviceConfigInBackground(deviceConfig: DeviceConfig, prefsManager: LocalDevicePreferencesManager? = null, silent: Boolean = false) {
        scope.launch {
            try {
                // An explicitly passed manager wins, then the shared one; a new one needs
                // appContext, and if that is null the !! throws and the catch below swallows it.
                val localPrefManager = (prefsManager
                    ?: (localDevicePreferencesManager ?: LocalDevicePreferencesManager(appContext!!)))

                // --- 兼容性处理：没有新版本配置时，应用全局 AutoEQ 配置 ---
                if (deviceConfig.eqConfig == null && deviceConfig.effectConfig == null) {
                    if (deviceConfig.autoEqConfig != null) {
                        // The null check above does not smart-cast a property of another object,
                        // so the value is re-read with !! here.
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
                        val directConfig = configApplier.build(deviceConfig)

                        // The enabled flag is read once, so a change while this coroutine runs
                        // does not affect this apply.
                        val isFlowmixEnabled = _isFlowmixEnabled.value
                        // 在主线程将配置应用到音频效果管理器
                        if (isFlowmixEnabled && audioEffectManager != null) {
                            withContext(Dispatchers.Main) {
                                try {
                                    // 读取记忆的音量，默认 50
                                    val currentVolume = volumeMemoryManager?.getCurrentVolume() ?: 50

                                    Log.d(TAG, "应用新版本配置: ${deviceConfig.deviceName}, 音量: $currentVolume, 预设: ${directConfig.presetName}")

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
                            // When Flowmix is off, nothing is applied now; the invisible-mode
                            // state below is still updated.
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

                // Silent mode returns before the auto-enable check and the EQ selector dialog,
                // which may show UI.
                if (silent) {
                    Log.d(TAG, "静默模式，跳过设备记忆功能检查")
                    return@launch
                }

                // 隐身模式下检查是否需要自动开启 Flowmix
                checkAndAutoEnableFlowmixInInvisibleMode(deviceConfig.deviceId, localPrefManager)

                // 设备存在EQ记忆时显示EQ选择弹窗
                if (localPrefManager.hasEqPreference(deviceConfig.deviceId)) {
                    // The dialog needs the live audio device; a known preference alone is not
                    // enough to show it.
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
                // 异常在此忽略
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
        currentEqData: EqData,
        existingAudioEffectManager: AudioEffectManager,
        forceRecreateAudioEffectManager: Boolean
    ) {
        scope.launch {
            // Holding stateMutex serializes entry with other state changes that take the same
            // lock.
            stateMutex.withLock {
                try {
                    // The flag is set only while the lock is held and is cleared in finally, so it
                    // cannot stay true after a failure inside the internal call.
                    isEnteringInvisibleBackground = true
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
                    // 异常在此忽略
                } finally {
                    isEnteringInvisibleBackground = false
                }
            }
        }
    }
}
