package cn.quatatix.flowmix.audio

import android.content.Context
import android.util.Log
import cn.quatatix.flowmix.data.DEFAULT_SOUND_SOURCE
import cn.quatatix.flowmix.data.DeviceConfig
import cn.quatatix.flowmix.data.EqualLoudnessCompensationConfig
import kotlin.math.log10

/**
 * 配置应用器
 * 由设备配置构建 DeviceConfiguration，并按当前音量（等响补偿）应用到音效管理器
 *
 * A failed apply is reported in the result, never thrown.
 */
class ConfigApplier(context: Context?) {

    fun build(deviceConfig: DeviceConfig): DeviceConfiguration = createConfiguration(deviceConfig)

    /**
     * @param currentVolume 当前媒体音量（百分比）
     * @param enableEffect 应用后是否启用音效
     */
    fun apply(
        manager: AudioEffectManager,
        configuration: DeviceConfiguration,
        currentVolume: Int,
        enableEffect: Boolean
    ): ApplyResult = ConfigApplier.apply(manager, configuration, currentVolume, enableEffect)

    /**
     * 按新的音量重新应用等响补偿
     */
    fun applyEqualLoudness(
        manager: AudioEffectManager,
        configuration: DeviceConfiguration,
        currentVolume: Int,
        enableEffect: Boolean
    ): ApplyResult = ConfigApplier.apply(manager, configuration, currentVolume, enableEffect)

    companion object {
        private const val TAG = "ConfigApplier"

        /**
         * The device's AutoEQ curve when it has one (none while it is switched off), else the raw
         * EQ of its selected sound source; the gain is the AutoEQ gain, else the target preamp.
         */
        fun createConfiguration(deviceConfig: DeviceConfig): DeviceConfiguration {
            val autoEq = deviceConfig.autoEqConfig
            val eqData = if (autoEq != null) {
                // An AutoEQ config that is switched off gives a flat curve; the raw EQ is not used
                // in its place.
                autoEq.eqData.takeIf { autoEq.enabled }
            } else {
                deviceConfig.rawConfigs?.getConfig(deviceConfig.selectedSoundSource ?: DEFAULT_SOUND_SOURCE)
            }
            return DeviceConfiguration(
                presetName = eqData?.name,
                eqData = eqData,
                globalGain = autoEq?.gain ?: deviceConfig.targetPreamp,
                loudnessCompensation = deviceConfig.loudnessCompensation?.enabled == true,
                equalLoudnessCompensation = deviceConfig.equalLoudnessCompensation
            )
        }

        fun apply(
            manager: AudioEffectManager,
            configuration: DeviceConfiguration,
            currentVolume: Int,
            enableEffect: Boolean
        ): ApplyResult {
            return try {
                val compensation = configuration.equalLoudnessCompensation
                // The compensation only shifts existing bands. With no curve the list is empty, so
                // the response is flat and nothing is compensated.
                manager.setEqBands(configuration.eqData?.bands.orEmpty().map {
                    it.copy(gain = it.gain + equalLoudnessOffset(it.frequency, currentVolume, compensation))
                })
                // The gain is set after the bands, since setEqBands may recreate the effect.
                manager.setGlobalGain(configuration.globalGain)
                // false leaves the enabled state as it was; it does not disable.
                if (enableEffect) {
                    manager.setEnabled(true)
                }
                ApplyResult(true, "已应用: ${configuration.presetName}")
            } catch (e: Exception) {
                Log.e(TAG, "应用配置失败: ${e.message}")
                ApplyResult(false, e.message ?: e.toString())
            }
        }

        /**
         * 等响补偿量（dB）
         *
         * Below the reference volume, bass (full at 20 Hz, none from 1 kHz) and, by half, treble
         * (from 4 kHz, full at 20 kHz) are raised in proportion to how far the volume is below the
         * reference.
         */
        fun equalLoudnessOffset(frequency: Float, volume: Int, config: EqualLoudnessCompensationConfig?): Float {
            val settings = config?.settings
            if (config?.enabled != true || settings == null || volume >= settings.referenceVolume) return 0f
            // With reference 80 and volume 40, the deficit is 0.5. Negative volumes count as 0.
            val deficit = (settings.referenceVolume - volume.coerceAtLeast(0)).toFloat() / settings.referenceVolume
            // The bass weight is 1 at or below 20 Hz, 0.5 at about 141 Hz and 0 from 1 kHz.
            val bass = (log10(1000f / frequency) / log10(1000f / 20f)).coerceIn(0f, 1f)
            // The treble weight is 0.25 at about 8.9 kHz and 0.5 at 20 kHz or above.
            val treble = (log10(frequency / 4000f) / log10(20000f / 4000f)).coerceIn(0f, 1f) / 2
            // With the defaults (6 dB) at volume 40, a 20 Hz band gains 3 dB and a 20 kHz band 1.5
            // dB.
            return settings.maxCompensationDb * deficit * (bass + treble)
        }
    }
}

/**
 * 配置应用结果
 */
data class ApplyResult(
    val success: Boolean,
    val message: String
) {
    /**
     * On success this is null, even though message is set.
     */
    val error: String?
        get() = if (success) null else message
}

/**
 * The equal-loudness code names the applier ConfigManager.
 */
typealias ConfigManager = ConfigApplier

/**
 * The state-change code names the applier EqConfigurator.
 */
typealias EqConfigurator = ConfigApplier
