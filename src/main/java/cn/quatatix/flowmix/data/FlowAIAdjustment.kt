/*
 * Describes one FlowAI adjustment: PEQ parameters with a title, explanation and summary, mapped
 * from JSON keys.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * Only peqParams has no default; processingMode falls back to cascaded.
 */
data class FlowAIAdjustment(
    @SerializedName("id") val id: String = "",
    @SerializedName("title") val title: String = "",
    @SerializedName("peqParams") val peqParams: PeqParams,
    @SerializedName("explanation") val explanation: String = "",
    @SerializedName("processingMode") val processingMode: String = "cascaded",
    @SerializedName("summary") val summary: String = ""
)
