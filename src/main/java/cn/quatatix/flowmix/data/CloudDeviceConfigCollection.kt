/*
 * Holds one user's device configs keyed by string and converts them to and from the local
 * DeviceConfigList. fromLocalCollection builds the cloud form for upload, and toLocalCollection
 * drops the userID to give back a local list.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * 云端配置集合（用户 -> 设备配置）
 */
data class CloudDeviceConfigCollection(
    @SerializedName("userID") val userID: String,
    @SerializedName("configs") val configs: Map<String, DeviceConfig> = emptyMap(),
    @SerializedName("lastUpdated") val lastUpdated: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Passes the list's own lastUpdated instead of the constructor default, which is the
         * current time.
         */
        fun fromLocalCollection(userID: String, list: DeviceConfigList): CloudDeviceConfigCollection {
            return CloudDeviceConfigCollection(
                userID = userID,
                // 上传前清空两个仅本地使用的字段
                configs = list.configs.mapValues { (_, config) -> config.copy(measurementData = null, targetData = null) },
                lastUpdated = list.lastUpdated
            )
        }
    }

    fun toLocalCollection(): DeviceConfigList {
        // The configs pass through unchanged, so a copy made by fromLocalCollection comes back
        // with null measurementData and targetData.
        return DeviceConfigList(configs = configs, lastUpdated = lastUpdated)
    }
}
