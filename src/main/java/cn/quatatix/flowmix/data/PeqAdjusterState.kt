package cn.quatatix.flowmix.data

/**
 * The PEQ adjuster's filters and the index of the one selected.
 */
data class PeqAdjusterState(
    val peqFilters: List<PeqFilter> = emptyList(),
    val selectedPeqIndex: Int = 0
)
