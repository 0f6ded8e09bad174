package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

// Token即将过期消息
data class TokenExpiringSoonMessage(
    override val type: String = "token_expiring_soon",
    @SerializedName("message")
    val message: String,
    @SerializedName("expiresIn")
    val expiresIn: Long,
    @SerializedName("expiresAt")
    val expiresAt: Long
) : WebSocketMessage()
