/*
 * Gson maps a login reply onto this class by its serialized keys, with only success required to be
 * non-null.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName
import androidx.annotation.Keep

@Keep
data class LoginResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("authToken") val authToken: String? = null,
    @SerializedName("qq") val qq: String? = null,
    @SerializedName("error") val error: String? = null,
    @SerializedName("message") val message: String? = null
)
