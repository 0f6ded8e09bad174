package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * 同步失败消息
 */
data class SyncFailedMessage(
    override val type: String = "sync_failed",

    @JsonName("message")
    val message: String
) : WebSocketMessage()
