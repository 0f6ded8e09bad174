package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * 同步成功消息
 */
data class SyncSuccessMessage(
    override val type: String = "sync_success",

    @SerializedName("syncedAt")
    val syncedAt: Long,

    @SerializedName("message")
    val message: String
) : WebSocketMessage()
