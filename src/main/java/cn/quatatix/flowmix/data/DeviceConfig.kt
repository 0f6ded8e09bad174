package cn.quatatix.flowmix.data

import cn.quatatix.flowmix.audio.AudioDevice

/**
 * 单个音频设备的配置
 *
 * Immutable: each with… builder returns a copy stamped with the time of the change, which decides
 * between this copy and a cloud copy. measurementData and targetData are local only and are cleared
 * before upload.
 */
data class DeviceConfig(
    val deviceId: String,
    val deviceName: String,
    val lastUpdated: Long = System.currentTimeMillis(),
    val autoEqConfig: AutoEqConfig? = null,
    val autoEqHistory: AutoEqHistory? = null,
    val peqData: PeqData? = null,
    val rawConfigs: RawConfigs? = null,
    val selectedSoundSource: String? = null,
    val soundSourceId: String? = null,
    val autoAdjustPreamp: Boolean = false,
    val targetPreamp: Float = 0f,
    val preampStrategy: PreampStrategy = PreampStrategy.GLOBAL,
    val manualPreampSafetyMargin: Float = 1.0f,
    val bandGainConfig: Map<FrequencyBand, Float> = emptyMap(),
    val equalLoudnessCompensation: EqualLoudnessCompensationConfig? = null,
    val volumeMemory: VolumeMemoryConfig? = null,
    val loudnessCompensation: LoudnessCompensationConfig? = null,
    val caseTuning: CaseTuningConfig? = null,
    val caseProfile: CaseProfile? = null,
    val hiddenFromTabs: Boolean? = null,
    val tabOrder: Int? = null,
    val measurementData: FrequencyResponseData? = null,
    val targetData: TargetCurveData? = null
) {
    companion object {
        /**
         * The new config is stamped with the current time; id and name come from the device.
         */
        fun createEmpty(device: AudioDevice): DeviceConfig =
            DeviceConfig(deviceId = device.id, deviceName = device.name)
    }

    fun withFrequencyResponse(
        lChannel: String,
        rChannel: String,
        lChannelSmall: String,
        rChannelSmall: String
    ): DeviceConfig = copy(
        measurementData = FrequencyResponseData(lChannel, rChannel, lChannelSmall, rChannelSmall),
        lastUpdated = System.currentTimeMillis()
    )

    /**
     * The history is replaced as a whole.
     */
    fun withAutoEqHistory(history: List<AutoEqHistoryEntry>): DeviceConfig =
        copy(autoEqHistory = AutoEqHistory(history), lastUpdated = System.currentTimeMillis())

    /**
     * The raw EQ is stored under its sound source ("默认EQ" without one), which also becomes the
     * selected source. Optional configs passed as null keep the stored ones. The AutoEQ config is
     * dropped, since it would win over this raw EQ when the config is applied.
     */
    fun withPeqAndRawConfig(
        peqConfig: PeqConfig?,
        rawConfig: AutoEqData?,
        soundSourceId: String?,
        autoAdjustPreamp: Boolean,
        targetPreamp: Float,
        preampStrategy: PreampStrategy,
        manualPreampSafetyMargin: Float,
        bandGainConfig: Map<FrequencyBand, Float>,
        volumeConfig: EqualLoudnessCompensationConfig?,
        volumeMemoryConfig: VolumeMemoryConfig?,
        loudnessCompensationConfig: LoudnessCompensationConfig?,
        caseTuningConfig: CaseTuningConfig?,
        caseProfile: CaseProfile?
    ): DeviceConfig {
        // A null source selects DEFAULT_SOUND_SOURCE, but the soundSourceId field keeps its stored
        // value.
        val source = soundSourceId ?: DEFAULT_SOUND_SOURCE
        val raws = rawConfigs ?: RawConfigs()
        return copy(
            autoEqConfig = null,
            peqData = PeqData(peqConfig),
            rawConfigs = if (rawConfig != null) raws.withConfig(source, rawConfig) else rawConfigs,
            selectedSoundSource = source,
            soundSourceId = soundSourceId ?: this.soundSourceId,
            autoAdjustPreamp = autoAdjustPreamp,
            targetPreamp = targetPreamp,
            preampStrategy = preampStrategy,
            manualPreampSafetyMargin = manualPreampSafetyMargin,
            bandGainConfig = bandGainConfig,
            equalLoudnessCompensation = volumeConfig ?: equalLoudnessCompensation,
            volumeMemory = volumeMemoryConfig ?: volumeMemory,
            loudnessCompensation = loudnessCompensationConfig ?: loudnessCompensation,
            caseTuning = caseTuningConfig ?: caseTuning,
            caseProfile = caseProfile ?: this.caseProfile,
            lastUpdated = System.currentTimeMillis()
        )
    }

    fun withEqualLoudnessCompensation(config: EqualLoudnessCompensationConfig): DeviceConfig =
        copy(equalLoudnessCompensation = config, lastUpdated = System.currentTimeMillis())

    fun withVolumeMemory(config: VolumeMemoryConfig): DeviceConfig =
        copy(volumeMemory = config, lastUpdated = System.currentTimeMillis())

    /**
     * The curve becomes the device's enabled AutoEQ, with the target preamp as its gain.
     */
    fun withAutoEqConfig(
        autoEq: AutoEqData,
        autoAdjustPreamp: Boolean,
        targetPreamp: Float,
        preampStrategy: PreampStrategy,
        manualPreampSafetyMargin: Float,
        bandGainConfig: Map<FrequencyBand, Float>
    ): DeviceConfig = copy(
        autoEqConfig = AutoEqConfig(eqData = autoEq, enabled = true, gain = targetPreamp),
        autoAdjustPreamp = autoAdjustPreamp,
        targetPreamp = targetPreamp,
        preampStrategy = preampStrategy,
        manualPreampSafetyMargin = manualPreampSafetyMargin,
        bandGainConfig = bandGainConfig,
        lastUpdated = System.currentTimeMillis()
    )
}

/**
 * Raw configs are stored under this key, and ConfigApplier reads them by it. Changing it leaves
 * the stored ones unreachable.
 */
internal const val DEFAULT_SOUND_SOURCE = "默认EQ"

/**
 * The device's AutoEQ curve, whether it is on, and its global gain in dB.
 */
data class AutoEqConfig(
    val eqData: EqData?,
    val enabled: Boolean = true,
    val gain: Float = 0f
)

data class PeqData(
    val config: PeqConfig?
)

/**
 * Raw EQ curves by sound source id.
 */
data class RawConfigs(
    val configs: Map<String, AutoEqData> = emptyMap()
) {
    fun getConfig(id: String): AutoEqData? = configs[id]

    /**
     * A curve with an existing id replaces the stored one.
     */
    fun withConfig(id: String, config: AutoEqData): RawConfigs = RawConfigs(configs + (id to config))
}

/**
 * Measured frequency response of the left and right channel, full and reduced.
 */
data class FrequencyResponseData(
    val lChannel: String,
    val rChannel: String,
    val lChannelSmall: String,
    val rChannelSmall: String
)
