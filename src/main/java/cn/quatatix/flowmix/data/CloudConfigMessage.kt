/*
 * WebSocket message of type cloud_config whose data field holds a user's
 * CloudDeviceConfigCollection.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class CloudConfigMessage(override val type: String = "cloud_config", @SerializedName("data") val data: CloudDeviceConfigCollection) : WebSocketMessage()
