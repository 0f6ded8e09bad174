package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * AI响应的data字段结构
 */
data class FlowAIResponseData(
    @n13("success")
    val success: Boolean = false,
    @n13("message")
    val message: String = "",
    @n13("suggestions")
    val suggestions: List<FlowAIAdjustment>? = null,
    @n13("adjustments")
    val adjustments: List<FlowAIAdjustment>? = null,
    @n13("format")
    val format: String = "ai_peq",
    @n13("processingInfo")
    val processingInfo: fm2? = null
) {
    /**
     * 获取调音建议列表，优先使用suggestions字段，其次是adjustments字段
     */
    fun getAdjustmentsList(): List<FlowAIAdjustment> {
        // A non-null suggestions list wins even when empty, so adjustments is read only when
        // suggestions is null; both null yields an empty list.
        return suggestions ?: adjustments ?: emptyList()
    }
}
