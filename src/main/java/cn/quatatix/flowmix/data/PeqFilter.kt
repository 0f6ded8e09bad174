package cn.quatatix.flowmix.data

/**
 * One filter as the PEQ adjuster edits it.
 */
data class PeqFilter(
    val id: Int,
    val frequency: Float,
    val gain: Float,
    val q: Float,
    val filterType: PeqFilterType = PeqFilterType.PEAK
)
