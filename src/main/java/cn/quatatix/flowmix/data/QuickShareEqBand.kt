package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * Frequency and gain are carried as plain floats.
 */
data class QuickShareEqBand(
    @n13("frequency")
    val frequency: Float,
    @n13("gain")
    val gain: Float
)
