package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * Client details sent with authentication; platform defaults to "android" unless overridden.
 */
data class ClientInfo(@n13("platform") val platform: String = "android", @n13("version") val version: String, @n13("deviceId") val deviceId: String)
