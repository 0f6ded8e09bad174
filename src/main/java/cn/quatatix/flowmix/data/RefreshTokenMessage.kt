package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * 刷新令牌消息
 */
data class RefreshTokenMessage(
    override val type: String = "refresh_token",

    /**
     * 新的令牌
     */
    @JsonName("newToken")
    val newToken: String
) : WebSocketMessage()
