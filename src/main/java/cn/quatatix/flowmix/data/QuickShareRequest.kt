package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as JsonName

/**
 * 快速分享配置请求
 */
data class QuickShareRequest(
    @JsonName("autoEqName")
    val autoEqName: String,

    @JsonName("intensityConfig")
    val intensityConfig: QuickShareIntensityConfig,

    @JsonName("timestamp")
    val timestamp: Long,

    @JsonName("peqConfig")
    val peqConfig: QuickSharePeqConfig,

    @JsonName("rawEqConfig")
    val rawEqConfig: QuickShareRawEqConfig
)
