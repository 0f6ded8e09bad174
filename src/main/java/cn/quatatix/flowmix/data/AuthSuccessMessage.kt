/*
 * Gson-mapped WebSocket message of type auth_success that reports the authenticated userID and a
 * message.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class AuthSuccessMessage(override val type: String = "auth_success", @SerializedName("userID") val userID: String, @SerializedName("message") val message: String) : WebSocketMessage()
