/*
 * Carries a list of parametric filters and a selected index between the shared JSON form and
 * PeqAdjusterState. fromPeqAdjusterState copies each filter field for field, stores the filter
 * type as its enum name and stamps the current time. toPeqAdjusterState reverses this, parsing the
 * name back into PeqFilterType and clamping the index to the list.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class QuickSharePeqConfig(
    @SerializedName("filters")
    val filters: List<QuickSharePeqFilter> = emptyList(),
    @SerializedName("selectedIndex")
    val selectedIndex: Int = 0,
    @SerializedName("lastUpdated")
    val lastUpdated: Long = System.currentTimeMillis()
) {
    companion object {
        // Helper function to convert from PeqAdjusterState
        fun fromPeqAdjusterState(state: PeqAdjusterState): QuickSharePeqConfig {
            val quickShareFilters = state.peqFilters.map { filter ->
                QuickSharePeqFilter(
                    id = filter.id,
                    frequency = filter.frequency,
                    gain = filter.gain,
                    Q = filter.q,
                    filterType = filter.filterType.name
                )
            }
            
            // lastUpdated is always set to now, not carried over from the state.
            return QuickSharePeqConfig(
                filters = quickShareFilters,
                selectedIndex = state.selectedPeqIndex,
                lastUpdated = System.currentTimeMillis()
            )
        }
    }
    
    // Helper function to convert to PeqAdjusterState
    fun toPeqAdjusterState(): PeqAdjusterState {
        val peqFilters = filters.map { filter ->
            PeqFilter(
                id = filter.id,
                frequency = filter.frequency,
                gain = filter.gain,
                q = filter.Q,
                filterType = filter.filterType?.let { 
                    // Null, blank and unknown names all become PEAK, so a bad string never makes
                    // the conversion throw.
                    if (it.isNotBlank()) {
                        try {
                            // valueOf matches constant names exactly, so any other spelling lands
                            // in the catch below.
                            PeqFilterType.valueOf(it)
                        } catch (e: IllegalArgumentException) {
                            PeqFilterType.PEAK // Default fallback
                        }
                    } else {
                        PeqFilterType.PEAK
                    }
                } ?: PeqFilterType.PEAK
            )
        }
        
        // Keeps the index inside the list: with 3 filters, 5 becomes 2 and -1 becomes 0, and an
        // empty list gives 0.
        val validIndex = selectedIndex.coerceIn(0, maxOf(0, peqFilters.size - 1))
        
        return PeqAdjusterState(
            peqFilters = peqFilters,
            selectedPeqIndex = validIndex
        )
    }
}
