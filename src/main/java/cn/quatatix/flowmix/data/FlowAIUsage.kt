package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * AI使用情况数据类
 */
data class FlowAIUsage(
    @SerializedName("current")
    val current: Int,
    @SerializedName("limit")
    val limit: Int,
    @SerializedName("total_requests")
    val totalRequests: Int
)
