package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * The wire key is an uppercase "Q" to match the field name.
 */
data class QuickSharePeqFilter(
    @n13("id")
    val id: Int,
    @n13("frequency")
    val frequency: Float,
    @n13("gain")
    val gain: Float,
    @n13("Q")
    val Q: Float,
    @n13("filterType")
    val filterType: String? = "PEAK"
)
