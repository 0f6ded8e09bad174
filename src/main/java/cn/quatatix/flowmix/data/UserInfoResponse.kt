/*
 * Wraps a user-info request result: a success flag, optional UserInfoData, and optional error or
 * message text.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class UserInfoResponse(
    @SerializedName("success")
    val success: Boolean,
    @SerializedName("data")
    val data: UserInfoData? = null,
    @SerializedName("error")
    val error: String? = null,
    @SerializedName("message")
    val message: String? = null
)
