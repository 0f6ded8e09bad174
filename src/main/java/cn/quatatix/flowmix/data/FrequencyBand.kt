package cn.quatatix.flowmix.data

/**
 * The seven ranges whose gain can be scaled on their own, low to high.
 */
enum class FrequencyBand {
    /**
     * These names are the keys of stored bandGainConfig maps, so renaming one breaks them.
     */
    SUB_BASS,
    BASS,
    LOW_MID,
    MID,
    UPPER_MID,
    PRESENCE,
    BRILLIANCE
}
