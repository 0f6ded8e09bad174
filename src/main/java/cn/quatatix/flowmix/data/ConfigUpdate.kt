package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * One device config changed on another device of the same user, as config_updated carries it.
 */
data class ConfigUpdate(
    @SerializedName("sourceDeviceId") val sourceDeviceId: String,
    @SerializedName("audioDeviceId") val audioDeviceId: String,
    @SerializedName("config") val config: DeviceConfig
)
