/*
 * Holds a target curve's name, update time and measurement conditions keyed by string.
 */
package cn.quatatix.flowmix.data

data class TargetCurveData(
    val name: String,
    val lastUpdated: String,
    val frequencyData: Map<String, MeasurementCondition>
)
