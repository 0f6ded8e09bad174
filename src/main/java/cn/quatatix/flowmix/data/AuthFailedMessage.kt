package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * Server message sent when WebSocket authentication fails; type defaults to "auth_failed".
 */
data class AuthFailedMessage(override val type: String = "auth_failed", @n13("error") val error: String, @n13("message") val message: String) : WebSocketMessage()
