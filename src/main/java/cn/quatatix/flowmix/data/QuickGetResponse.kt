/*
 * Gson shape of a reply: a required success flag plus optional data, error and message fields,
 * each null unless set.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class QuickGetResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: QuickGetData? = null,
    @SerializedName("error")
    val error: String? = null,
    @SerializedName("message")
    val message: String? = null
)
