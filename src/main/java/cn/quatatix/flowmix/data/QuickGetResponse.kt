package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * When success is false, data may be absent, and error or message may carry the reason.
 */
data class QuickGetResponse(
    @n13("success")
    val success: Boolean,
    @n13("data")
    val data: QuickGetData? = null,
    @n13("error")
    val error: String? = null,
    @n13("message")
    val message: String? = null
)
