package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * 令牌过期消息
 */
data class TokenExpiredMessage(
    override val type: String = "token_expired",
    /**
     * 错误消息
     */
    @JsonName("message")
    val message: String,

    /**
     * 过期时间戳
     */
    @JsonName("expiresAt")
    val expiresAt: Long
) : WebSocketMessage()
