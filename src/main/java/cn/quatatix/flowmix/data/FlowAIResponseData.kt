/*
 * Holds the Gson-mapped "data" object of an AI tuning reply, whose adjustment list may arrive
 * under either of two keys; getAdjustmentsList folds them into one non-null list.
 */
package cn.quatatix.flowmix.data

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * AI响应的data字段结构
 */
data class FlowAIResponseData(
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("message")
    val message: String = "",
    @SerializedName("suggestions")
    val suggestions: List<FlowAIAdjustment>? = null,
    @SerializedName("adjustments")
    val adjustments: List<FlowAIAdjustment>? = null,
    @SerializedName("format")
    val format: String = "ai_peq",
    @SerializedName("processingInfo")
    val processingInfo: JsonObject? = null
) {
    /**
     * 获取调音建议列表，优先使用suggestions字段，其次是adjustments字段
     */
    fun getAdjustmentsList(): List<FlowAIAdjustment> {
        // Only null falls through, so an empty suggestions list still wins over adjustments; with
        // neither key present, callers get an empty list.
        return suggestions ?: adjustments ?: emptyList()
    }
}
