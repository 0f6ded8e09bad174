package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * FlowAI错误响应
 */
data class FlowAIErrorResponse(
    @SerializedName("error") val error: String? = null,
    @SerializedName("message") val message: String? = null
)
