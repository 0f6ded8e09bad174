package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * 同步成功消息
 */
data class SyncSuccessMessage(
    override val type: String = "sync_success",

    @JsonName("syncedAt")
    val syncedAt: Long,

    @JsonName("message")
    val message: String
) : WebSocketMessage()
