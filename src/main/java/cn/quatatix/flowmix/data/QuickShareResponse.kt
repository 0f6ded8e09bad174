package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * 快速分享配置响应
 */
data class QuickShareResponse(
    @SerializedName("success")
    val success: Boolean,

    @SerializedName("kaomoji")
    val kaomoji: String? = null,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("error")
    val error: String? = null
)
