package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * 同步失败消息
 */
data class SyncFailedMessage(
    override val type: String = "sync_failed",

    @SerializedName("message")
    val message: String
) : WebSocketMessage()
