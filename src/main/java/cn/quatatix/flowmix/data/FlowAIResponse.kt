package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * AI调音响应数据类
 */
data class FlowAIResponse(
    @n13("success")
    val success: Boolean? = null,
    @n13("peq_enabled")
    val peqEnabled: Boolean? = null,
    @n13("data")
    val data: FlowAIResponseData? = null,
    @n13("usage")
    val usage: FlowAIUsage? = null,
    @n13("timestamp")
    val timestamp: String? = null,
    @n13("raw_response")
    val rawResponse: String? = null,
    @n13("error")
    val error: String? = null
)
