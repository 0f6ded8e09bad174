package cn.quatatix.flowmix.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Only curves whose source is LOCAL can be deleted; the default source is CLOUD, so curves built
 * without one stay protected.
 */
data class TargetCurve(
    val fileName: String,
    val name: String,
    val lastUpdated: String,
    val measurementCount: Int,
    val source: TargetCurveSource = TargetCurveSource.CLOUD // 说明来源
) {
    // The file name is the curve's id; a local curve's data file is "<id>.json".
    val id: String
        get() = fileName

    // 判断是否可删除（仅本地目标曲线可删除）
    val isDeletable: Boolean
        get() = isLocal

    // 判断是否为本地目标曲线
    val isLocal: Boolean
        get() = source == TargetCurveSource.LOCAL

    companion object {
        /**
         * A local curve holds one measurement; its points, under the category, go to the curve's
         * data file, which LocalTargetCurveManager writes.
         */
        fun createLocal(id: String, name: String, measurementCondition: MeasurementCondition, category: String): TargetCurve =
            TargetCurve(
                fileName = id,
                name = name,
                lastUpdated = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()),
                measurementCount = 1,
                source = TargetCurveSource.LOCAL
            )
    }
}
