package cn.quatatix.flowmix.data

/**
 * One EQ band: a frequency in Hz and its gain in dB. Gson reads and writes it through
 * EqBandConfigSerializer and EqBandConfigDeserializer (registered in NetworkManager).
 */
data class EqBandConfig(
    val frequency: Float,
    val gain: Float
)

/**
 * The bands of an AutoEQ curve are the same (frequency, gain) pair.
 */
typealias EqBand = EqBandConfig
