/*
 * Gson-mapped WebSocket message of type auth that sends a token along with the client's
 * ClientInfo.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class AuthMessage(override val type: String = "auth", @SerializedName("authToken") val authToken: String, @SerializedName("clientInfo") val clientInfo: ClientInfo) : WebSocketMessage()
