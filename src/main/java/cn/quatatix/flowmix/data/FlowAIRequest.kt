package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * FlowAI请求数据类
 */
data class FlowAIRequest(
    @JsonName("FlowAI_Token") val flowAiToken: String = "FLOWAI_TOKEN_PLACEHOLDER",
    @JsonName("authToken") val authToken: String? = null,
    @JsonName("userWanna") val userWanna: String
)
