package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * 刷新令牌消息
 */
data class RefreshTokenMessage(
    override val type: String = "refresh_token",

    /**
     * 新的令牌
     */
    @SerializedName("newToken")
    val newToken: String
) : WebSocketMessage()
