package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * Both fields are required strings in the payload.
 */
data class QuickGetMetadata(
    @n13("version")
    val version: String,
    @n13("source")
    val source: String
)
