/*
 * Converts a plain frequency and gain band list between the shared JSON form and AutoEqData,
 * stamping lastUpdated with the current time when built from AutoEqData.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

data class QuickShareRawEqConfig(
    @SerializedName("bands")
    val bands: List<QuickShareEqBand>,
    @SerializedName("lastUpdated")
    val lastUpdated: Long = System.currentTimeMillis()
) {
    companion object {
        // Helper function to convert from AutoEqData
        fun fromAutoEqData(autoEqData: AutoEqData): QuickShareRawEqConfig {
            // Only frequency and gain are copied; the AutoEqData name is not kept.
            val quickShareBands = autoEqData.bands.map { band ->
                QuickShareEqBand(
                    frequency = band.frequency,
                    gain = band.gain
                )
            }
            
            return QuickShareRawEqConfig(
                bands = quickShareBands,
                lastUpdated = System.currentTimeMillis()
            )
        }
    }
    
    // Helper function to convert to AutoEqData
    fun toAutoEqData(): AutoEqData {
        val eqBands = bands.map { band ->
            EqBand(
                frequency = band.frequency,
                gain = band.gain
            )
        }
        
        // No name is stored in this form, so every result is labelled Raw, whatever AutoEqData it
        // first came from.
        return AutoEqData(
            bands = eqBands,
            name = "Raw" // Name used for raw EQ configs
        )
    }
}
