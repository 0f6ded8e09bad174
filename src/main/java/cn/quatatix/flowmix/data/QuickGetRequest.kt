/*
 * Gson request body with a single kuid string under the JSON key kuid.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class QuickGetRequest(
    @SerializedName("kuid")
    val kuid: String
)
