package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * The type defaults to "error". Both error and message are required strings.
 */
data class ErrorMessage(
    override val type: String = "error",
    @JsonName("error") val error: String,
    @JsonName("message") val message: String
) : WebSocketMessage()
