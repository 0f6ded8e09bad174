/*
 * Client details sent inside AuthMessage; platform defaults to android, while version and deviceId
 * must be supplied.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class ClientInfo(@SerializedName("platform") val platform: String = "android", @SerializedName("version") val version: String, @SerializedName("deviceId") val deviceId: String)
