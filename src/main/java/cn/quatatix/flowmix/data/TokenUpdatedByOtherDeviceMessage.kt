package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

// Token被其他设备更新的消息
data class TokenUpdatedByOtherDeviceMessage(
    override val type: String = "token_updated_by_other_device",
    @SerializedName("newToken")
    val newToken: String,
    @SerializedName("updatedBy")
    val updatedBy: String,
    @SerializedName("timestamp")
    val timestamp: Long = System.currentTimeMillis()
) : WebSocketMessage()
