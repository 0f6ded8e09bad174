/*
 * A named list of frequency and gain bands, serialized by Gson under the keys name and bands.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class QuickShareAutoEqData(
    @SerializedName("name")
    val name: String,
    @SerializedName("bands")
    val bands: List<QuickShareEqBand>
)
