/*
 * Combines user profile fields with standard JWT claims, mapped from JSON by Gson.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * Only userID is non-null; the JWT claim fields lack defaults, so Kotlin callers must pass them,
 * even as null.
 */
data class UserInfoData(
    @SerializedName("userID")
    val userID: String,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("avatar")
    val avatar: String? = null,
    @SerializedName("created_at")
    val createdAt: Long? = null,
    // JWT标准字段
    @SerializedName("sub")
    val sub: String?,  // 用户ID
    @SerializedName("aud")
    val aud: String?,  // audience
    @SerializedName("iss")
    val iss: String?,  // issuer
    @SerializedName("exp")
    val exp: Long?,    // 过期时间戳
    @SerializedName("iat")
    val iat: Long?     // 签发时间戳
)
