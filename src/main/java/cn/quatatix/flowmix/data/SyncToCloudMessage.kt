package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * 同步到云端消息
 */
data class SyncToCloudMessage(
    override val type: String = "sync_to_cloud",

    @JsonName("data")
    val data: CloudDeviceConfigCollection,

    @JsonName("deviceId")
    val deviceId: String
) : WebSocketMessage()
