/*
 * Immutable record for one headphone index entry, pairing its file name with original and brand
 * names, source details and an update stamp.
 */
package cn.quatatix.flowmix.data

data class HeadphoneIndexItem(
    val fileName: String,          // 文件名
    val originalName: String,      // 原始名称
    val brandName: String,         // 品牌名
    val sourceName: String,        // 来源名称
    val sourceDisplayName: String, // 来源的显示名称
    val sourceDescription: String, // 来源的描述
    val lastUpdated: String
)
