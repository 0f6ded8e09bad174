package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * AI使用情况数据类
 */
data class FlowAIUsage(
    @n13("current")
    val current: Int,
    @n13("limit")
    val limit: Int,
    @n13("total_requests")
    val totalRequests: Int
)
