package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as FieldName
import androidx.annotation.Keep as KeepClass

/**
 * Every field but success is nullable with a null default, so a payload carrying only success and
 * error or message still maps.
 */
@KeepClass
data class LoginResponse(
    @FieldName("success") val success: Boolean,
    @FieldName("authToken") val authToken: String? = null,
    @FieldName("qq") val qq: String? = null,
    @FieldName("error") val error: String? = null,
    @FieldName("message") val message: String? = null
)
