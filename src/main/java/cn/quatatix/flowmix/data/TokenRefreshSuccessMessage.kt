package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

// Token刷新成功消息
data class TokenRefreshSuccessMessage(
    override val type: String = "token_refresh_success",
    @SerializedName("message")
    val message: String,
    @SerializedName("userID")
    val userID: String
) : WebSocketMessage()
