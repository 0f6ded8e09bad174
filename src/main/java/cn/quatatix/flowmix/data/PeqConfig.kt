package cn.quatatix.flowmix.data

/**
 * A device's PEQ: its filters in order.
 */
data class PeqConfig(
    val filters: List<PeqFilterConfig> = emptyList()
)
