package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * AI调音响应数据类
 */
data class FlowAIResponse(
    @SerializedName("success")
    val success: Boolean? = null,
    @SerializedName("peq_enabled")
    val peqEnabled: Boolean? = null,
    @SerializedName("data")
    val data: FlowAIResponseData? = null,
    @SerializedName("usage")
    val usage: FlowAIUsage? = null,
    @SerializedName("timestamp")
    val timestamp: String? = null,
    @SerializedName("raw_response")
    val rawResponse: String? = null,
    @SerializedName("error")
    val error: String? = null
)
