/*
 * Holds one titled frequency-response curve as optional parallel frequency and SPL lists; the
 * getters substitute empty lists for null, and isValid needs both lists non-empty and equal in
 * size.
 */
package cn.quatatix.flowmix.data

/**
 * For example, three frequencies with two SPL values make isValid false.
 */
data class MeasurementCondition(
    val title: String,
    val frequencies: List<Float>? = null, // 可选的频率数据
    val spl_values: List<Float>? = null   // 可选的声压级数据
) {
    /**
     * 获取安全的频率列表，如果为null则返回空列表
     */
    val validFrequencies: List<Float>
        get() = frequencies ?: emptyList()
    
    /**
     * 获取安全的SPL值列表，如果为null则返回空列表
     */
    val validSplValues: List<Float>
        get() = spl_values ?: emptyList()
    
    /**
     * 检查是否有有效的频响数据
     */
    val isValid: Boolean
        get() = validFrequencies.isNotEmpty() && validSplValues.isNotEmpty() && 
                validFrequencies.size == validSplValues.size
}
