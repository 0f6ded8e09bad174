/*
 * Gson-mapped payload of a quick-share fetch, bundling a kaomoji, AutoEq name, intensity, PEQ and
 * raw EQ configs, metadata, and both numeric and text timestamps.
 */
package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName

/**
 * Every field is declared non-null, yet Gson can still leave one null when its JSON key is
 * missing.
 */
data class QuickGetData(
    @SerializedName("kaomoji")
    val kaomoji: String,
    @SerializedName("autoEqName")
    val autoEqName: String,
    @SerializedName("intensityConfig")
    val intensityConfig: QuickShareIntensityConfig,
    @SerializedName("timestamp")
    val timestamp: Long,
    @SerializedName("createdAt")
    val createdAt: String,
    @SerializedName("metadata")
    val metadata: QuickGetMetadata,
    @SerializedName("peqConfig")
    val peqConfig: QuickSharePeqConfig,
    @SerializedName("rawEqConfig")
    val rawEqConfig: QuickShareRawEqConfig
)
