package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * First WebSocket message, carrying the auth token and client info; type defaults to "auth".
 */
data class AuthMessage(override val type: String = "auth", @n13("authToken") val authToken: String, @n13("clientInfo") val clientInfo: ClientInfo) : WebSocketMessage()
