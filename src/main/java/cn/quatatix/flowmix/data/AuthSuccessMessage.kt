package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * Server message confirming WebSocket authentication, carrying the user ID; type defaults to
 * "auth_success".
 */
data class AuthSuccessMessage(override val type: String = "auth_success", @n13("userID") val userID: String, @n13("message") val message: String) : WebSocketMessage()
