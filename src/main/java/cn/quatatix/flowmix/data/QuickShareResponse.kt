package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * 快速分享配置响应
 */
data class QuickShareResponse(
    @JsonName("success")
    val success: Boolean,

    @JsonName("kaomoji")
    val kaomoji: String? = null,

    @JsonName("message")
    val message: String? = null,

    @JsonName("error")
    val error: String? = null
)
