package cn.quatatix.flowmix.audio

import android.content.Context
import android.media.AudioManager
import android.util.Log
import cn.quatatix.flowmix.storage.DeviceConfigManager

/**
 * 音量记忆管理器
 * 按设备记住 Flowmix 开启与关闭时各自的媒体音量（百分比）
 *
 * The invisible mode stands in for a Flowmix toggle by moving the media volume: applying it saves
 * nothing itself and sets the volume remembered for the enabled state; the volume saved before it
 * is restored when it is removed.
 *
 * Only a device whose config has volume memory on (the main screen's switch) has its volumes
 * recorded and used; for any other device nothing is saved and [loadVolumeMemory] gives null.
 */
class VolumeMemoryManager(private val context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 当前媒体音量（百分比）
     */
    fun calculateCurrentVolume(): Int = audioManager.streamVolumePercent(AudioManager.STREAM_MUSIC)

    fun saveEnabledStateVolume(device: AudioDevice) = save(device, KEY_ENABLED)

    fun saveDisabledStateVolume(device: AudioDevice) = save(device, KEY_DISABLED)

    /**
     * 读取设备的音量记忆；音量记忆关闭或两种状态都没有记录时为 null
     */
    fun loadVolumeMemory(device: AudioDevice): VolumeMemory? {
        if (!isVolumeMemoryEnabled(device)) return null
        val enabled = prefs.getInt(key(device, KEY_ENABLED), -1)
        val disabled = prefs.getInt(key(device, KEY_DISABLED), -1)
        // If only one state was recorded, the other stays -1, which isValid rejects.
        return if (enabled < 0 && disabled < 0) null else VolumeMemory(enabled, disabled)
    }

    /**
     * 保存当前音量，供 restoreVolumeMemory 恢复
     */
    fun saveVolumeMemory(device: AudioDevice) = save(device, KEY_SAVED)

    fun restoreVolumeMemory(device: AudioDevice) {
        // The saved value exists only if volume memory was on when it was saved. Restoring does
        // not check the switch.
        val saved = prefs.getInt(key(device, KEY_SAVED), -1)
        if (saved >= 0) setVolume(saved)
    }

    /**
     * 应用隐身模式：切到开启状态时记忆的音量
     */
    suspend fun applyInvisibleMode(
        currentDevice: AudioDevice,
        compensationEnabled: Boolean,
        onSuccess: () -> Unit,
        onFailure: suspend () -> Unit
    ): Boolean {
        return try {
            val memory = loadVolumeMemory(currentDevice)
            // Thrown so the catch below calls onFailure.
            if (memory == null || !memory.isValid()) throw IllegalStateException("没有有效的音量记忆")
            // With compensation on, the volume is left unchanged and the call still succeeds.
            if (!compensationEnabled) setVolume(memory.enabledVolume)
            onSuccess()
            true
        } catch (e: Exception) {
            Log.e(TAG, "应用隐身模式失败: ${e.message}")
            // An exception from onSuccess also lands here, so onFailure can run after onSuccess.
            onFailure()
            false
        }
    }

    /**
     * 移除隐身模式：之前保存的音量已由 restoreVolumeMemory 恢复
     */
    suspend fun removeInvisibleMode(
        currentDevice: AudioDevice,
        compensationEnabled: Boolean,
        onSuccess: () -> Unit,
        onFailure: suspend () -> Unit
    ): Boolean {
        // This only checks that a volume was saved; restoring it is restoreVolumeMemory's job.
        if (prefs.getInt(key(currentDevice, KEY_SAVED), -1) < 0) {
            onFailure()
            return false
        }
        onSuccess()
        return true
    }

    private fun save(device: AudioDevice, kind: String) {
        if (!isVolumeMemoryEnabled(device)) return
        prefs.edit().putInt(key(device, kind), calculateCurrentVolume()).apply()
    }

    /**
     * 设备配置中的音量记忆开关
     */
    private fun isVolumeMemoryEnabled(device: AudioDevice): Boolean =
        DeviceConfigManager.getInstance(context).getDeviceConfig(device)?.volumeMemory?.enabled == true

    private fun setVolume(percent: Int) {
        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The percent is rounded to the nearest step: 46% of 15 gives (690 + 50) / 100 = 7,
        // matching the 7 steps that gave 46%.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (percent * max + 50) / 100, 0)
    }

    /**
     * Devices that share an id also share their remembered volumes.
     */
    private fun key(device: AudioDevice, kind: String) = "${device.id}_$kind"

    companion object {
        private const val TAG = "VolumeMemoryManager"
        private const val PREFS_NAME = "flowmix_volume_memory"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_DISABLED = "disabled"
        private const val KEY_SAVED = "saved"
    }
}

/**
 * 设备的音量记忆（百分比，-1 表示没有记录）
 */
data class VolumeMemory(
    val enabledVolume: Int,
    val disabledVolume: Int
) {
    fun isValid(): Boolean = enabledVolume in 0..100 && disabledVolume in 0..100
}
