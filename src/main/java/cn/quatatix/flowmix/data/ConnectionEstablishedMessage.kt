/*
 * Models the connection_established WebSocket message: whether the session is authenticated, for
 * which user, plus optional token-expiry, grace-mode and warning details.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * Only authenticated and userID have no default; the other extra fields default to null.
 */
data class ConnectionEstablishedMessage(
    override val type: String = "connection_established",
    @SerializedName("authenticated") val authenticated: Boolean,
    @SerializedName("userID") val userID: String,
    @SerializedName("tokenExpired") val tokenExpired: Boolean? = null,
    @SerializedName("graceMode") val graceMode: Boolean? = null,
    @SerializedName("expiresIn") val expiresIn: Long? = null,
    @SerializedName("warning") val warning: String? = null,
    @SerializedName("message") val message: String? = null
) : WebSocketMessage()
