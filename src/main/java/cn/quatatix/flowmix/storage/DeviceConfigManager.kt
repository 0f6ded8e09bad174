/*
 * Keeps per-device audio settings, the current device id and a device-independent AutoEQ history
 * in one private SharedPreferences file, and mirrors each in a StateFlow that the rest of the app
 * can observe. The constructor loads all three stored values once. After that the getters read the
 * flows, and every change to the device list goes through saveConfigs, which serialises the whole
 * DeviceConfigList, stores it and republishes it under the instance lock. Most suspend save
 * methods run on Dispatchers.IO. They start from the device's stored config or an empty one, build
 * an updated copy with a DeviceConfig with… method, and return false instead of throwing.
 * getInstance gives one instance per process.
 */
package cn.quatatix.flowmix.storage

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import cn.quatatix.flowmix.network.NetworkManager
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import cn.quatatix.flowmix.audio.AudioDevice
import cn.quatatix.flowmix.data.AutoEqData
import cn.quatatix.flowmix.data.AutoEqHistory
import cn.quatatix.flowmix.data.AutoEqHistoryEntry
import cn.quatatix.flowmix.data.CaseProfile
import cn.quatatix.flowmix.data.CaseTuningConfig
import cn.quatatix.flowmix.data.DeviceConfig
import cn.quatatix.flowmix.data.DeviceConfigList
import cn.quatatix.flowmix.data.EqualLoudnessCompensationConfig
import cn.quatatix.flowmix.data.FrequencyBand
import cn.quatatix.flowmix.data.LoudnessCompensationConfig
import cn.quatatix.flowmix.data.PeqConfig
import cn.quatatix.flowmix.data.PreampStrategy
import cn.quatatix.flowmix.data.VolumeMemoryConfig

/**
 * 设备配置管理器
 * 负责管理设备配置的本地缓存
 */
@SuppressLint("StaticFieldLeak")
class DeviceConfigManager private constructor(private val context: Context) {

    /**
     * Holds three JSON or text values, the device list, the current device id and the global
     * history, under the KEY_ constants in the companion object.
     */
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Starts as an empty list so readers have a value before loading. In this class only
     * loadConfigs and saveConfigs assign it, so it always matches the last list stored or loaded.
     */
    val _deviceConfigs = MutableStateFlow(DeviceConfigList())
    val deviceConfigs: StateFlow<DeviceConfigList> = _deviceConfigs.asStateFlow()

    /**
     * Null until a stored id is loaded or setCurrentDeviceId runs. getCurrentDeviceConfig and
     * getDeviceAutoEqHistory read it.
     */
    val _currentDeviceId = MutableStateFlow<String?>(null)
    val currentDeviceId: StateFlow<String?> = _currentDeviceId.asStateFlow()

    /**
     * addAutoEqToHistory and addPeqAndRawAutoEqToHistory push each new entry here as well as into
     * the device's own history.
     */
    val _localGlobalAutoEqHistory = MutableStateFlow<List<AutoEqHistoryEntry>>(emptyList())
    val localGlobalAutoEqHistory: StateFlow<List<AutoEqHistoryEntry>> = _localGlobalAutoEqHistory.asStateFlow()

    /**
     * Each loader catches its own exceptions, so a missing or corrupt stored value leaves that
     * flow at its default rather than failing construction. The three keys are independent, so the
     * order of these calls does not matter.
     */
    init {
        loadConfigs()
        loadCurrentDeviceId()
        loadLocalGlobalAutoEqHistory()
    }

    private fun loadConfigs() {
        try {
            val configsJson = sharedPreferences.getString(KEY_DEVICE_CONFIGS, null)
            if (configsJson != null) {
                // A parse error or a null result from Gson yields null. The check below then keeps
                // the empty default list.
                val configList = try {
                    NetworkManager.gson.fromJson(configsJson, DeviceConfigList::class.java)?.normalized()
                } catch (e: Exception) {
                    null
                }

                if (configList != null) {
                    _deviceConfigs.value = configList
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun loadCurrentDeviceId() {
        try {
            val id = sharedPreferences.getString(KEY_CURRENT_DEVICE_ID, null)
            _currentDeviceId.value = id
        } catch (e: Exception) {
        }
    }

    private fun loadLocalGlobalAutoEqHistory() {
        try {
            val historyJson = sharedPreferences.getString(KEY_GLOBAL_AUTOEQ_HISTORY, null)
            if (historyJson != null) {
                // The TypeToken gives Gson the element type of the list. A stored JSON null parses
                // to null and becomes an empty list.
                val historyList = NetworkManager.gson.fromJson<List<AutoEqHistoryEntry>>(
                    historyJson,
                    object : TypeToken<List<AutoEqHistoryEntry>>() {}.type
                ) ?: emptyList()
                _localGlobalAutoEqHistory.value = historyList
            } else {
                _localGlobalAutoEqHistory.value = emptyList()
            }
        } catch (e: Exception) {
            // Any read or parse error resets the history to empty.
            _localGlobalAutoEqHistory.value = emptyList()
        }
    }

    /**
     * 保存配置列表到本地
     */
    @Synchronized
    fun saveConfigs(configList: DeviceConfigList) {
        // The whole list is serialised, so each save rewrites every device's config, not only the
        // one that changed.
        val json = configList.toJson()
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so publishing to the flow below does not wait on disk I/O.
        sharedPreferences.edit().putString(KEY_DEVICE_CONFIGS, json).apply()
        _deviceConfigs.value = configList
    }

    /**
     * Reads the stored list, changes it and saves it under the same lock as saveConfigs, so
     * concurrent saves for different devices each keep their change.
     */
    @Synchronized
    fun saveConfigs(update: (DeviceConfigList) -> DeviceConfigList) {
        // Both overloads lock the same instance monitor, and this call re-enters it. As a result,
        // update sees the latest saved list, and no other save can run between the read and the
        // write.
        saveConfigs(update(_deviceConfigs.value))
    }

    /**
     * 获取指定设备的配置
     */
    fun getDeviceConfig(deviceId: String): DeviceConfig? {
        // Reads the in-memory flow value, not the preferences, so it reflects the last saveConfigs
        // call even before apply() reaches disk.
        return _deviceConfigs.value.getDevice(deviceId)
    }

    /**
     * 获取指定设备的配置
     */
    fun getDeviceConfig(device: AudioDevice): DeviceConfig? {
        return getDeviceConfig(device.id)
    }

    /**
     * 保存PEQ和原始EQ配置并添加到历史记录
     */
    suspend fun savePeqAndRawConfigAndAddToHistory(
        device: AudioDevice,
        deviceName: String,
        peqConfig: PeqConfig,
        rawConfig: AutoEqData,
        globalAutoEqData: AutoEqData,
        autoAdjustPreamp: Boolean = false,
        targetPreamp: Float = 0f,
        preampStrategy: PreampStrategy = PreampStrategy.GLOBAL,
        manualPreampSafetyMargin: Float = 1.0f,
        bandGainConfig: Map<FrequencyBand, Float> = mapOf(
            FrequencyBand.SUB_BASS to 1.0f,
            FrequencyBand.BASS to 1.0f,
            FrequencyBand.LOW_MID to 1.0f,
            FrequencyBand.MID to 1.0f,
            FrequencyBand.UPPER_MID to 1.0f,
            FrequencyBand.PRESENCE to 1.0f,
            FrequencyBand.BRILLIANCE to 1.0f
        ),
        soundSourceId: String = "local"
    ): Boolean = withContext(Dispatchers.IO) {
        // && short-circuits, so the history entry is added only when the config save returned
        // true. soundSourceId defaults to "local" here, while savePeqAndRawConfig called on its
        // own defaults it to null.
        savePeqAndRawConfig(
            device, peqConfig, rawConfig, soundSourceId, autoAdjustPreamp,
            targetPreamp, preampStrategy, manualPreampSafetyMargin, bandGainConfig
        ) && addPeqAndRawAutoEqToHistory(device, deviceName, peqConfig, rawConfig, globalAutoEqData, soundSourceId)
    }

    /**
     * 保存频率响应曲线配置
     */
    suspend fun saveFrequencyResponseConfig(
        device: AudioDevice,
        lChannelData: String,
        rChannelData: String,
        lChannelSmallData: String,
        rChannelSmallData: String
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // A device seen for the first time starts from DeviceConfig.createEmpty, so its first
            // save also creates its entry in the list.
            val current = getDeviceConfig(device) ?: DeviceConfig.createEmpty(device)
            val updated = current.withFrequencyResponse(
                lChannelData, rChannelData, lChannelSmallData, rChannelSmallData
            )
            // Hands the updated config to withDevice on the list that is read inside the lock.
            saveConfigs { it.withDevice(updated) }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 将新条目放到历史记录开头，移除与其重复的旧条目，并截取到指定数量
     */
    fun addToHistoryList(
        history: List<AutoEqHistoryEntry>,
        newItem: AutoEqHistoryEntry,
        maxSize: Int
    ): List<AutoEqHistoryEntry> {
        // 移除重复项
        val filteredHistory = history.filter { it.name != newItem.name }
        // Example with maxSize 2: history [A, B, C] and a new entry named like B gives filtered
        // [A, C], then [new, A, C], trimmed to [new, A]. Matching is by name only. A maxSize of 0
        // returns an empty list, and a negative one makes take throw.
        return (listOf(newItem) + filteredHistory).take(maxSize)
    }

    /**
     * 保存全局AutoEQ历史记录
     */
    suspend fun addAutoEqToHistory(
        device: AudioDevice,
        globalAutoEqData: AutoEqData,
        soundSourceId: String = "local"
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // One entry goes into two lists, the device's own history and the global one. Each
            // list is deduplicated by name and capped at AutoEqHistory.MAX_ENTRIES.
            val entry = AutoEqHistoryEntry.fromAutoEqData(globalAutoEqData, soundSourceId)
            val current = getDeviceConfig(device) ?: DeviceConfig.createEmpty(device)
            val deviceHistory = addToHistoryList(
                current.autoEqHistory?.entries ?: emptyList(), entry, AutoEqHistory.MAX_ENTRIES
            )
            saveConfigs { it.withDevice(current.withAutoEqHistory(deviceHistory)) }
            // The global history is written after the device list. If this step throws, the device
            // history stays saved and the method still returns false.
            saveLocalGlobalAutoEqHistory(
                addToHistoryList(_localGlobalAutoEqHistory.value, entry, AutoEqHistory.MAX_ENTRIES)
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 将PEQ和原始EQ对应的AutoEQ数据添加到历史记录
     */
    suspend fun addPeqAndRawAutoEqToHistory(
        device: AudioDevice,
        deviceName: String,
        peqConfig: PeqConfig,
        rawConfig: AutoEqData,
        globalAutoEqData: AutoEqData,
        soundSourceId: String = "local"
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // The entry is built from the device name, the PEQ and raw data and the global data,
            // where addAutoEqToHistory uses only the global data. The two-list update that follows
            // is the same.
            val entry = AutoEqHistoryEntry.fromPeqAndRaw(
                deviceName, peqConfig, rawConfig, globalAutoEqData, soundSourceId
            )
            val current = getDeviceConfig(device) ?: DeviceConfig.createEmpty(device)
            val deviceHistory = addToHistoryList(
                current.autoEqHistory?.entries ?: emptyList(), entry, AutoEqHistory.MAX_ENTRIES
            )
            saveConfigs { it.withDevice(current.withAutoEqHistory(deviceHistory)) }
            saveLocalGlobalAutoEqHistory(
                addToHistoryList(_localGlobalAutoEqHistory.value, entry, AutoEqHistory.MAX_ENTRIES)
            )
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 保存完整的PEQ和原始EQ配置
     */
    suspend fun savePeqAndRawConfig(
        device: AudioDevice,
        peqConfig: PeqConfig?,
        rawConfig: AutoEqData?,
        soundSourceId: String? = null,
        autoAdjustPreamp: Boolean = false,
        targetPreamp: Float = 0f,
        preampStrategy: PreampStrategy = PreampStrategy.GLOBAL,
        manualPreampSafetyMargin: Float = 1.0f,
        bandGainConfig: Map<FrequencyBand, Float> = mapOf(
            FrequencyBand.SUB_BASS to 1.0f,
            FrequencyBand.BASS to 1.0f,
            FrequencyBand.LOW_MID to 1.0f,
            FrequencyBand.MID to 1.0f,
            FrequencyBand.UPPER_MID to 1.0f,
            FrequencyBand.PRESENCE to 1.0f,
            FrequencyBand.BRILLIANCE to 1.0f
        ),
        volumeConfig: EqualLoudnessCompensationConfig? = null,
        volumeMemoryConfig: VolumeMemoryConfig? = null,
        loudnessCompensationConfig: LoudnessCompensationConfig? = null,
        caseTuningConfig: CaseTuningConfig? = null,
        caseProfile: CaseProfile? = null
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val current = getDeviceConfig(device) ?: DeviceConfig.createEmpty(device)
            // All thirteen values are passed by position, so their order must match the parameters
            // of withPeqAndRawConfig.
            val updated = current.withPeqAndRawConfig(
                peqConfig, rawConfig, soundSourceId, autoAdjustPreamp, targetPreamp, preampStrategy,
                manualPreampSafetyMargin, bandGainConfig, volumeConfig, volumeMemoryConfig,
                loudnessCompensationConfig, caseTuningConfig, caseProfile
            )
            saveConfigs { it.withDevice(updated) }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取指定设备的PEQ配置
     */
    fun getDevicePeqConfig(device: AudioDevice): PeqConfig? {
        // Null when the device has no config or no PEQ data.
        val deviceId = device.id

        // 从设备配置获取PEQ数据
        return _deviceConfigs.value.getDevice(deviceId)?.peqData?.config
    }

    /**
     * 获取指定设备和软件源的原始EQ配置
     */
    fun getDeviceRawConfig(device: AudioDevice): AutoEqData? {
        val deviceId = device.id
        val deviceConfig = _deviceConfigs.value.getDevice(deviceId)
        // With no stored config or no selected source, the lookup falls back to the "默认EQ" source
        // key.
        val soundSourceId = deviceConfig?.selectedSoundSource ?: "默认EQ"

        // Null if the device is unknown, has no rawConfigs, or has nothing stored under that
        // source.
        return deviceConfig?.rawConfigs?.getConfig(soundSourceId)
    }
    /**
     * 获取当前配置的所有设备
     */
    fun getConfiguredDevices(): List<DeviceConfig> {
        return _deviceConfigs.value.getDeviceList()
    }

    /**
     * 检查指定设备是否有PEQ或原始EQ配置
     */
    fun hasDevicePeqOrRawConfig(device: AudioDevice): Boolean {
        val deviceId = device.id
        val deviceConfig = _deviceConfigs.value.getDevice(deviceId)
        // An unknown device yields false, since both safe calls give null.
        return deviceConfig?.peqData != null || deviceConfig?.rawConfigs != null
    }

    /**
     * 保存均衡音响补偿配置
     */
    suspend fun saveEqualLoudnessCompensationConfig(
        device: AudioDevice,
        compensationConfig: EqualLoudnessCompensationConfig
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val current = getDeviceConfig(device) ?: DeviceConfig.createEmpty(device)
            saveConfigs { it.withDevice(current.withEqualLoudnessCompensation(compensationConfig)) }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 保存音量记忆配置
     */
    suspend fun saveVolumeMemoryConfig(
        device: AudioDevice,
        volumeMemoryConfig: VolumeMemoryConfig
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val current = getDeviceConfig(device) ?: DeviceConfig.createEmpty(device)
            saveConfigs { it.withDevice(current.withVolumeMemory(volumeMemoryConfig)) }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 保存耳机AutoEQ数据（支持每频段增益调整）
     * 
     * @param device 设备
     * @param autoEqConfig AutoEQ配置
     * @param autoAdjustPreamp 是否自动调整前级增益
     * @param targetPreamp 目标前级增益
     * @param preampStrategy 前级增益策略
     * @param manualPreampSafetyMargin 手动前级增益安全系数
     * @return 保存是否成功
     */
    suspend fun saveAutoEqConfig(
        device: AudioDevice,
        autoEqConfig: AutoEqData,
        autoAdjustPreamp: Boolean = false,
        targetPreamp: Float = 0f,
        preampStrategy: PreampStrategy = PreampStrategy.GLOBAL,
        manualPreampSafetyMargin: Float = 1.0f,
        bandGainConfig: Map<FrequencyBand, Float> = mapOf(
            FrequencyBand.SUB_BASS to 1.0f,
            FrequencyBand.BASS to 1.0f,
            FrequencyBand.LOW_MID to 1.0f,
            FrequencyBand.MID to 1.0f,
            FrequencyBand.UPPER_MID to 1.0f,
            FrequencyBand.PRESENCE to 1.0f,
            FrequencyBand.BRILLIANCE to 1.0f
        )
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val current = getDeviceConfig(device) ?: DeviceConfig.createEmpty(device)
            // By default bandGainConfig gives a factor of 1.0f to each of the seven listed
            // FrequencyBand entries.
            val updated = current.withAutoEqConfig(
                autoEqConfig, autoAdjustPreamp, targetPreamp, preampStrategy,
                manualPreampSafetyMargin, bandGainConfig
            )
            saveConfigs { it.withDevice(updated) }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取当前设备配置
     */
    fun getCurrentDeviceConfig(): DeviceConfig? {
        // Null both when no device is current and when the current id has no stored config.
        val deviceId = _currentDeviceId.value ?: return null
        return getDeviceConfig(deviceId)
    }

    /**
     * 设置当前设备ID
     */
    suspend fun setCurrentDeviceId(deviceId: String): Int = withContext(Dispatchers.IO) {
        // The id is stored before it is published, so observers of currentDeviceId see an id that
        // is already in the preferences' memory. The Int result is the value Log.d returns.
        sharedPreferences.edit().putString(KEY_CURRENT_DEVICE_ID, deviceId).apply()
        _currentDeviceId.value = deviceId
        Log.d(TAG, "已设置当前设备ID: $deviceId")
    }

    /**
     * 获取当前全局AutoEQ历史记录
     */
    fun getGlobalAutoEqHistory(): List<AutoEqHistoryEntry> {
        return _localGlobalAutoEqHistory.value
    }

    /**
     * 保存全局AutoEQ历史记录到本地
     */
    suspend fun saveLocalGlobalAutoEqHistory(history: List<AutoEqHistoryEntry>): Int = withContext(Dispatchers.IO) {
        // Stores the list exactly as given, with no deduplication or cap. Both callers in this
        // class pass the output of addToHistoryList.
        val json = NetworkManager.gson.toJson(history)
        sharedPreferences.edit().putString(KEY_GLOBAL_AUTOEQ_HISTORY, json).apply()
        _localGlobalAutoEqHistory.value = history
        Log.d(TAG, "已保存全局AutoEQ历史记录: ${history.size} 条")
    }

    /**
     * 获取指定设备和软件源的AutoEQ历史记录
     */
    fun getDeviceAutoEqHistory(soundSourceId: String): List<AutoEqHistoryEntry> {
        // Looks first at the current device. If that device has no config or its soundSourceId
        // differs, the method takes the first config whose soundSourceId matches, in the iteration
        // order of configs.values. With no match it returns an empty list.
        val deviceId = _currentDeviceId.value
        
        // 优先尝试从当前选中的设备配置中获取
        if (deviceId != null) {
            val deviceConfig = getDeviceConfig(deviceId)
            if (deviceConfig != null && deviceConfig.soundSourceId == soundSourceId) {
                return deviceConfig.autoEqHistory?.entries ?: emptyList()
            }
        }
        
        // 如果当前设备不匹配，或者没有选中设备，尝试从所有设备配置中查找（反向查找）
        val foundConfig = _deviceConfigs.value.configs.values.find { it.soundSourceId == soundSourceId }
        return foundConfig?.autoEqHistory?.entries ?: emptyList()
    }

    /**
     * 为新设备创建空配置
     */
    suspend fun createEmptyConfigForNewDevice(device: AudioDevice): Boolean = withContext(Dispatchers.IO) {
        try {
            // Returns true whether or not a config already existed, and an existing config is left
            // as it is.
            if (getDeviceConfig(device) == null) {
                saveConfigs { it.withDevice(DeviceConfig.createEmpty(device)) }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 导出所有设备配置为JSON
     */
    suspend fun exportConfigsToFile(): String? = withContext(Dispatchers.IO) {
        try {
            // Serialises the in-memory list and returns the text. The result is null only if
            // toJson throws.
            _deviceConfigs.value.toJson()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 从JSON导入设备配置
     */
    suspend fun importConfigsFromFile(configsJson: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // A JSON null or a parse error gives false. A successful import replaces every stored
            // device config rather than merging with them.
            val imported = NetworkManager.gson.fromJson(configsJson, DeviceConfigList::class.java)?.normalized()
                ?: return@withContext false
            saveConfigs(imported)
            true
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val TAG = "DeviceConfigManager"
        private const val PREFS_NAME = "flowmix_device_configs"
        private const val KEY_DEVICE_CONFIGS = "device_configs"
        private const val KEY_CURRENT_DEVICE_ID = "current_device_id"
        private const val KEY_GLOBAL_AUTOEQ_HISTORY = "global_autoeq_history"

        @Volatile
        var instance: DeviceConfigManager? = null

        fun getInstance(context: Context): DeviceConfigManager {
            return instance ?: synchronized(this) {
                // Keeps the application context rather than the caller's, so the singleton does
                // not hold an Activity.
                instance ?: DeviceConfigManager(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * 批量更新设备配置（内部使用）
     */
    suspend fun updateConfigCollection(configList: DeviceConfigList): Boolean = withContext(Dispatchers.IO) {
        try {
            // Replaces the whole list, as importConfigsFromFile does, but without any parsing.
            saveConfigs(configList)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 更新单个设备配置
     */
    suspend fun updateSingleDeviceConfig(deviceConfig: DeviceConfig): Boolean = withContext(Dispatchers.IO) {
        try {
            saveConfigs { it.withDevice(deviceConfig) }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 删除指定设备的配置
     */
    suspend fun deleteDeviceConfig(device: AudioDevice): Boolean = withContext(Dispatchers.IO) {
        try {
            // Leaves the current device id and the global history as they are, even when the
            // deleted device was the current one.
            saveConfigs { it.withoutDevice(device.id) }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 清除所有设备配置
     */
    suspend fun clearAllConfigs(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Only the device list is emptied. The current device id and the global history keys
            // remain.
            saveConfigs(DeviceConfigList())
            true
        } catch (e: Exception) {
            false
        }
    }
}
