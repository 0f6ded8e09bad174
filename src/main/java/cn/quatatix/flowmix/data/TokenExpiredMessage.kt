package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * 令牌过期消息
 */
data class TokenExpiredMessage(
    override val type: String = "token_expired",
    /**
     * 错误消息
     */
    @SerializedName("message")
    val message: String,

    /**
     * 过期时间戳
     */
    @SerializedName("expiresAt")
    val expiresAt: Long
) : WebSocketMessage()
