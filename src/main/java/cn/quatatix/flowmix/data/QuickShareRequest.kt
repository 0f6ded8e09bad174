package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * 快速分享配置请求
 */
data class QuickShareRequest(
    @SerializedName("autoEqName")
    val autoEqName: String,

    @SerializedName("intensityConfig")
    val intensityConfig: QuickShareIntensityConfig,

    @SerializedName("timestamp")
    val timestamp: Long,

    @SerializedName("peqConfig")
    val peqConfig: QuickSharePeqConfig,

    @SerializedName("rawEqConfig")
    val rawEqConfig: QuickShareRawEqConfig
)
