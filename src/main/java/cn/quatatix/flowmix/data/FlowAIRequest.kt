package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * FlowAI请求数据类
 */
data class FlowAIRequest(
    @SerializedName("FlowAI_Token") val flowAiToken: String = "FLOWAI_TOKEN_PLACEHOLDER",
    @SerializedName("authToken") val authToken: String? = null,
    @SerializedName("userWanna") val userWanna: String
)
