package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * Sends only the kuid as the lookup key.
 */
data class QuickGetRequest(
    @n13("kuid")
    val kuid: String
)
