/*
 * WebSocket message of type config_updated that carries a ConfigUpdate in its data field.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class ConfigUpdatedMessage(override val type: String = "config_updated", @SerializedName("data") val data: ConfigUpdate) : WebSocketMessage()
