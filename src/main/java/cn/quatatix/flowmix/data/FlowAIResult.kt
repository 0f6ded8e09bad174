package cn.quatatix.flowmix.data

/**
 * AI调音结果
 */
data class FlowAIResult(
    val success: Boolean,
    val message: String,
    val adjustments: List<FlowAIAdjustment>,
    val usage: FlowAIUsage
)
