package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * 同步到云端消息
 */
data class SyncToCloudMessage(
    override val type: String = "sync_to_cloud",

    @SerializedName("data")
    val data: CloudDeviceConfigCollection,

    @SerializedName("deviceId")
    val deviceId: String
) : WebSocketMessage()
