package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as FieldName

/**
 * PEQ（参数化均衡器）参数数据类
 *
 * 用于表示单个PEQ滤波器的参数
 */
data class PeqParams(
    @FieldName("type")
    val type: String,           // 滤波器类型
    @FieldName("frequency")
    val frequency: Float,       // 频率
    @FieldName("gain")
    val gain: Float,           // 增益
    @FieldName("Q")
    val Q: Float,              // Q值
    @FieldName("level")
    val level: String = "Primary",    // 信息级别
    @FieldName("confidence")
    val confidence: String = "高"     // 置信度
)
