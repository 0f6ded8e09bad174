package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * Body of the update check: the installed version, which the server compares with its newest.
 */
data class UpdateRequestBody(
    @SerializedName("versionCode")
    val versionCode: Int,
    @SerializedName("versionName")
    val versionName: String
)
