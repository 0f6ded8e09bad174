package cn.quatatix.flowmix.data

/**
 * PEQ filter shapes; names are stored as strings, and an unknown name reads as PEAK.
 */
enum class PeqFilterType {
    /**
     * Stored names must match these constants exactly, so renaming one changes how saved filters
     * read.
     */
    PEAK
}
