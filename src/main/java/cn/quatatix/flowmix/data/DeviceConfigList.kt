package cn.quatatix.flowmix.data

import cn.quatatix.flowmix.network.NetworkManager

/**
 * 所有设备的配置（设备ID -> 配置）
 *
 * Immutable: every change returns a new list with lastUpdated set to the time of the change,
 * which cloud sync compares against the cloud copy.
 */
data class DeviceConfigList(
    val configs: Map<String, DeviceConfig> = emptyMap(),
    val lastUpdated: Long = 0L
) {
    /**
     * Gson leaves fields missing from the JSON null; this keys every config by its own deviceId
     * and drops entries that are null or have no id.
     */
    @Suppress("USELESS_ELVIS", "SENSELESS_COMPARISON")
    fun normalized(): DeviceConfigList {
        // Configs with a null deviceId would break the keying below, so they are dropped.
        val valid = (configs ?: emptyMap()).values.filter { it != null && it.deviceId != null }
        // lastUpdated is kept. If two configs share a deviceId, the later one wins.
        return DeviceConfigList(valid.associateBy { it.deviceId }, lastUpdated)
    }

    fun toJson(): String = NetworkManager.gson.toJson(this)

    fun getDevice(id: String): DeviceConfig? = configs[id]

    fun getDeviceList(): List<DeviceConfig> = configs.values.toList()

    /**
     * A config with an existing deviceId replaces the stored one.
     */
    fun withDevice(config: DeviceConfig): DeviceConfigList =
        DeviceConfigList(configs + (config.deviceId to config), System.currentTimeMillis())

    /**
     * Even removing an absent id bumps lastUpdated.
     */
    fun withoutDevice(id: String): DeviceConfigList =
        DeviceConfigList(configs - id, System.currentTimeMillis())
}
