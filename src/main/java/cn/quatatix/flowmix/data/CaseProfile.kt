package cn.quatatix.flowmix.data

/**
 * 腔体配置档案
 */
data class CaseProfile(
    val name: String
)
