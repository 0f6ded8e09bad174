/*
 * Reads the system's output devices, turns each into an AudioDevice whose id survives reconnects,
 * and publishes both the device list and the chosen current device as state flows. Construction
 * reads the devices once and then registers a callback on the main looper, so every later add or
 * remove re-reads the whole set. Call release to unregister that callback. The current device
 * starts null and stays null while no prioritized type is connected.
 */
package cn.quatatix.flowmix.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull

/**
 * 音频设备管理器
 * 从 AudioManager 的设备回调维护输出设备列表和当前输出设备
 *
 * The current device is the connected output media plays on: USB, wired, Bluetooth, HDMI, then the
 * built-in speaker. deviceMonitor, deviceState and currentDeviceFlow are one state under the names
 * its readers use.
 */
class AudioDeviceManager(context: Context) {

    /**
     * 当前输出设备状态
     */
    class DeviceState(val currentDevice: StateFlow<AudioDevice?>)

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val _currentDevice = MutableStateFlow<AudioDevice?>(null)
    private val _deviceList = MutableStateFlow<List<AudioDevice>>(emptyList())

    /**
     * deviceState returns this same instance, so both names observe one flow.
     */
    val deviceMonitor = DeviceState(_currentDevice.asStateFlow())
    val deviceState: DeviceState get() = deviceMonitor
    /**
     * Because nulls are filtered out, collectors get nothing until a prioritized device exists,
     * and a change to no device is never delivered.
     */
    val currentDeviceFlow: Flow<AudioDevice> = _currentDevice.filterNotNull()
    val deviceListFlow: Flow<List<AudioDevice>> = _deviceList.asStateFlow()

    private val deviceCallback = object : AudioDeviceCallback() {
        // The device arrays passed in are ignored: a full re-read treats additions and removals
        // the same way.
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refreshDevices()
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refreshDevices()
    }

    init {
        refreshDevices()
        // Refreshing before registering gives the flows values before any callback arrives, and
        // the main-looper Handler delivers the callbacks on the main thread.
        audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
    }

    /**
     * 重新读取输出设备
     */
    fun refreshDevices() {
        // When several devices share an id, only the first is kept; for example, two address-less
        // built-in speakers collapse into one "BUILTIN_SPEAKER" entry.
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull(::toAudioDevice).distinctBy { it.id }
        // The current device is published before the list that no longer holds a departed one.
        _currentDevice.value = devices.filter { it.type in MEDIA_PRIORITY }.minByOrNull { MEDIA_PRIORITY.indexOf(it.type) }
        _deviceList.value = devices
    }

    fun release() {
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
    }

    private fun toAudioDevice(info: AudioDeviceInfo): AudioDevice? {
        // Types not matched here return null and are left out of the list entirely; both BLE types
        // map to UNKNOWN.
        val type = when (info.type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDeviceType.BUILTIN_SPEAKER
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDeviceType.BUILTIN_EARPIECE
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> AudioDeviceType.WIRED_HEADPHONES
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> AudioDeviceType.WIRED_HEADSET
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> AudioDeviceType.BLUETOOTH_A2DP
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> AudioDeviceType.BLUETOOTH_SCO
            AudioDeviceInfo.TYPE_USB_DEVICE -> AudioDeviceType.USB_DEVICE
            AudioDeviceInfo.TYPE_USB_HEADSET -> AudioDeviceType.USB_HEADSET
            AudioDeviceInfo.TYPE_HDMI -> AudioDeviceType.HDMI
            AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> AudioDeviceType.UNKNOWN
            else -> return null
        }
        // The per-connection AudioDeviceInfo id changes on every reconnect; type and address do not.
        val address = info.address.orEmpty()
        // A blank or missing product name falls back to the type's display name.
        val name = info.productName?.toString()?.takeIf { it.isNotBlank() } ?: type.displayName
        // Without an address the id is just the type name (for example, "BUILTIN_SPEAKER");
        // otherwise it is the type name, an underscore and the address. UNKNOWN (BLE) counts as
        // wireless.
        return AudioDevice(
            id = if (address.isEmpty()) type.name else "${type.name}_$address",
            name = name,
            type = type,
            isWireless = type == AudioDeviceType.BLUETOOTH_A2DP || type == AudioDeviceType.BLUETOOTH_SCO ||
                type == AudioDeviceType.UNKNOWN
        )
    }

    companion object {
        /**
         * minByOrNull picks the lowest index, so a wired headset (2) wins over A2DP (4); the
         * earpiece and SCO are absent and never become current.
         */
        private val MEDIA_PRIORITY = listOf(
            AudioDeviceType.USB_HEADSET, AudioDeviceType.USB_DEVICE, AudioDeviceType.WIRED_HEADSET,
            AudioDeviceType.WIRED_HEADPHONES, AudioDeviceType.BLUETOOTH_A2DP, AudioDeviceType.UNKNOWN,
            AudioDeviceType.HDMI, AudioDeviceType.BUILTIN_SPEAKER
        )
    }
}
