package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * The type field defaults to the "connection_established" tag. The nullable fields default to
 * null, so a payload that omits them still decodes.
 */
data class ConnectionEstablishedMessage(
    override val type: String = "connection_established",
    @JsonName("authenticated") val authenticated: Boolean,
    @JsonName("userID") val userID: String,
    @JsonName("tokenExpired") val tokenExpired: Boolean? = null,
    @JsonName("graceMode") val graceMode: Boolean? = null,
    @JsonName("expiresIn") val expiresIn: Long? = null,
    @JsonName("warning") val warning: String? = null,
    @JsonName("message") val message: String? = null
) : WebSocketMessage()
