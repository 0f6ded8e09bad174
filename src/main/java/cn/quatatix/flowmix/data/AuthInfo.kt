package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * 认证信息实体类
 */
data class AuthInfo(
    @SerializedName("accessToken") val accessToken: String,
    @SerializedName("refreshToken") val refreshToken: String? = null,
    @SerializedName("userID") val userID: String,
    @SerializedName("expiresAt") val expiresAt: Long,
    @SerializedName("createdAt") val createdAt: Long = System.currentTimeMillis()
)
