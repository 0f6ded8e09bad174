package cn.quatatix.flowmix.data

// ==================== 数据类定义 ====================

/**
 * 耳机信息数据类
 */
data class Headphone(
    val fileName: String,      // 文件名
    val originalName: String,  // 原始名称
    val lastUpdated: String,   // 最后更新时间
    val sourceName: String? = null  // 源名称
)
