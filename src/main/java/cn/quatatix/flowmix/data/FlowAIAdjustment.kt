package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * Only peqParams is required. processingMode defaults to "cascaded" and the other strings default
 * to empty.
 */
data class FlowAIAdjustment(
    @JsonName("id") val id: String = "",
    @JsonName("title") val title: String = "",
    @JsonName("peqParams") val peqParams: PeqParams,
    @JsonName("explanation") val explanation: String = "",
    @JsonName("processingMode") val processingMode: String = "cascaded",
    @JsonName("summary") val summary: String = ""
)
