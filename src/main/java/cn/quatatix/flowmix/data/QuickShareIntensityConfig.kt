package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

data class QuickShareIntensityConfig(
    @n13("intensityMode")
    val intensityMode: String,
    @n13("globalIntensity")
    val globalIntensity: Float,
    @n13("bandIntensities")
    val bandIntensities: Map<String, Float>
)
