package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as n13

/**
 * 认证信息实体类
 */
data class AuthInfo(
    @n13("accessToken") val accessToken: String,
    @n13("refreshToken") val refreshToken: String? = null,
    @n13("userID") val userID: String,
    @n13("expiresAt") val expiresAt: Long,
    @n13("createdAt") val createdAt: Long = System.currentTimeMillis()
)
