package cn.quatatix.flowmix.data

/**
 * 耳机频响数据类
 */
data class HeadphoneFrequencyData(
    val sourceName: String,
    val brandName: String,
    val headphoneName: String,
    val lastUpdated: String,
    val frequencyData: Map<String, MeasurementCondition> // 支持多种测量条件
)
