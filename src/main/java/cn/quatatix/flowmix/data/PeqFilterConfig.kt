package cn.quatatix.flowmix.data

/**
 * One stored PEQ filter. Gson reads and writes it through PeqFilterConfigSerializer and
 * PeqFilterConfigDeserializer as [id, frequency, gain, Q, filterType]; filterType is a
 * PeqFilterType name.
 */
data class PeqFilterConfig(
    val id: Int,
    val frequency: Float,
    val gain: Float,
    val Q: Float,
    val filterType: String? = "PEAK"
)
