package cn.quatatix.flowmix.data

/**
 * AutoEQ历史记录，最新的条目在前
 */
data class AutoEqHistory(
    val entries: List<AutoEqHistoryEntry> = emptyList()
) {
    companion object {
        /**
         * This class does not trim entries; whoever builds the list keeps it within this limit.
         */
        const val MAX_ENTRIES = 10
    }
}

/**
 * One used AutoEQ curve, with the PEQ and raw EQ it was applied with when it came from the PEQ
 * editor. Entries with the same name are the same entry.
 */
data class AutoEqHistoryEntry(
    val name: String,
    val autoEqData: AutoEqData,
    val soundSourceId: String,
    val deviceName: String? = null,
    val peqConfig: PeqConfig? = null,
    val rawConfig: AutoEqData? = null,
    val timestamp: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * An entry made this way carries no device name, PEQ or raw config.
         */
        fun fromAutoEqData(data: AutoEqData, soundSourceId: String): AutoEqHistoryEntry {
            return AutoEqHistoryEntry(name = data.name, autoEqData = data, soundSourceId = soundSourceId)
        }

        fun fromPeqAndRaw(
            deviceName: String,
            peqConfig: PeqConfig,
            rawConfig: AutoEqData,
            globalAutoEqData: AutoEqData,
            soundSourceId: String
        ): AutoEqHistoryEntry {
            return AutoEqHistoryEntry(
                name = globalAutoEqData.name,
                autoEqData = globalAutoEqData,
                soundSourceId = soundSourceId,
                deviceName = deviceName,
                peqConfig = peqConfig,
                rawConfig = rawConfig
            )
        }
    }
}
