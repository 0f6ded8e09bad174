package cn.quatatix.flowmix.data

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
    // 判断是否可删除（仅本地目标曲线可删除）
    val isDeletable: Boolean
        get() = isLocal

    // 判断是否为本地目标曲线
    val isLocal: Boolean
        get() = source == TargetCurveSource.LOCAL
}
