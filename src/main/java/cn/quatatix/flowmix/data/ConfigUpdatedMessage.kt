package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * Server message carrying a single config update; type defaults to "config_updated".
 */
data class ConfigUpdatedMessage(override val type: String = "config_updated", @n13("data") val data: ConfigUpdate) : WebSocketMessage()
