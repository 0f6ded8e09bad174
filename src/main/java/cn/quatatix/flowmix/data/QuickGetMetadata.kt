/*
 * Holds version and source strings, mapped by Gson to JSON keys of the same names.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class QuickGetMetadata(
    @SerializedName("version")
    val version: String,
    @SerializedName("source")
    val source: String
)
