package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * The band list is carried exactly as it is given.
 */
data class QuickShareAutoEqData(
    @n13("name")
    val name: String,
    @n13("bands")
    val bands: List<QuickShareEqBand>
)
