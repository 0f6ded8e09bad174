/*
 * One shared PEQ filter; filterType holds an enum name as a nullable string, defaulting to PEAK.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class QuickSharePeqFilter(
    @SerializedName("id")
    val id: Int,
    @SerializedName("frequency")
    val frequency: Float,
    @SerializedName("gain")
    val gain: Float,
    @SerializedName("Q")
    val Q: Float,
    @SerializedName("filterType")
    val filterType: String? = "PEAK"
)
