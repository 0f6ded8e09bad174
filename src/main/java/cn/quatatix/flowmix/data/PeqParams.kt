package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * PEQ（参数化均衡器）参数数据类
 *
 * 用于表示单个PEQ滤波器的参数
 */
data class PeqParams(
    @SerializedName("type")
    val type: String,           // 滤波器类型
    @SerializedName("frequency")
    val frequency: Float,       // 频率
    @SerializedName("gain")
    val gain: Float,           // 增益
    @SerializedName("Q")
    val Q: Float,              // Q值
    @SerializedName("level")
    val level: String = "Primary",    // 信息级别
    @SerializedName("confidence")
    val confidence: String = "高"     // 置信度
)
