package cn.quatatix.flowmix.data

import com.google.gson.annotations.SerializedName as FieldName

/**
 * Every field is required, so a share missing any part, such as the PEQ or raw EQ config, cannot
 * be built.
 */
data class QuickGetData(
    @FieldName("kaomoji")
    val kaomoji: String,
    @FieldName("autoEqName")
    val autoEqName: String,
    @FieldName("intensityConfig")
    val intensityConfig: QuickShareIntensityConfig,
    @FieldName("timestamp")
    val timestamp: Long,
    @FieldName("createdAt")
    val createdAt: String,
    @FieldName("metadata")
    val metadata: QuickGetMetadata,
    @FieldName("peqConfig")
    val peqConfig: QuickSharePeqConfig,
    @FieldName("rawEqConfig")
    val rawEqConfig: QuickShareRawEqConfig
)
