package cn.quatatix.flowmix.wear

/**
 * 手表端 EQ 历史项
 */
data class EqHistoryItemWear(
    val name: String,
    val source: String = "history",
    val timestamp: Long = System.currentTimeMillis(),
)
