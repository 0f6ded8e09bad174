package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * FlowAI错误响应
 */
data class FlowAIErrorResponse(
    @JsonName("error") val error: String? = null,
    @JsonName("message") val message: String? = null
)
