/*
 * One equalizer point, a Float frequency and a Float gain, in Gson form.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class QuickShareEqBand(
    @SerializedName("frequency")
    val frequency: Float,
    @SerializedName("gain")
    val gain: Float
)
