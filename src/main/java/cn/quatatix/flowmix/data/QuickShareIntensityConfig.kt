/*
 * Gson shape pairing an intensityMode string and a global intensity with per-band intensities
 * keyed by string.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class QuickShareIntensityConfig(
    @SerializedName("intensityMode")
    val intensityMode: String,
    @SerializedName("globalIntensity")
    val globalIntensity: Float,
    @SerializedName("bandIntensities")
    val bandIntensities: Map<String, Float>
)
