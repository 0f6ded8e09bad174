/*
 * Gson-mapped WebSocket message of type auth_failed that carries error text and a message.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class AuthFailedMessage(override val type: String = "auth_failed", @SerializedName("error") val error: String, @SerializedName("message") val message: String) : WebSocketMessage()
