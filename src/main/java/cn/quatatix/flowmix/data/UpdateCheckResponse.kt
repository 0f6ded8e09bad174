/*
 * Models an update-check reply that Gson maps from JSON keys named in each SerializedName
 * annotation.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * Only hasUpdate is non-null; the version, size, link and message fields are all nullable.
 */
data class UpdateCheckResponse(
    @SerializedName("hasUpdate")
    val hasUpdate: Boolean,
    @SerializedName("versionCode")
    val versionCode: Int? = null,
    @SerializedName("versionName")
    val versionName: String? = null,
    @SerializedName("changelog")
    val changelog: String? = null,
    @SerializedName("size")
    val size: Long? = null,
    @SerializedName("downloadUrl")
    val downloadUrl: String? = null,
    @SerializedName("expiresAt")
    val expiresAt: String? = null,
    @SerializedName("message")
    val message: String? = null
)
