package cn.quatatix.flowmix.data

/**
 * How the preamp is chosen for a curve; GLOBAL uses one preamp for all bands.
 */
enum class PreampStrategy {
    /**
     * The single constant, so every curve takes the one global preamp.
     */
    GLOBAL
}
