package cn.quatatix.flowmix.data

/**
 * An AutoEQ curve: one band per GraphicEQ frequency, under the name it was imported with. The
 * bands serialize through EqBandConfig's compact adapters, so a stored curve is a list of
 * [frequency, gain] pairs.
 */
data class AutoEqData(
    val bands: List<EqBand>,
    val name: String
)

/**
 * The EQ curve a device config or the invisible background carries is the AutoEQ curve itself.
 */
typealias EqData = AutoEqData
