/*
 * Models an error WebSocket message carrying a required error field and a readable message.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class ErrorMessage(
    override val type: String = "error",
    @SerializedName("error") val error: String,
    @SerializedName("message") val message: String
) : WebSocketMessage()
