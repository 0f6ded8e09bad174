/*
 * Sets the valid-EQ flag by whether stored AutoEQ data loads as non-null on the IO dispatcher.
 */
package cn.quatatix.flowmix.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在无UI模式下初始化设置
 */
suspend fun FlowmixToggleManager.initializePreferences(wasInInvisibleBackground: Boolean) {
    // Requires preferencesManager to be set, otherwise this throws.
    val preferencesManager = preferencesManager!!
    val currentAutoEq = withContext(Dispatchers.IO) {
        loadEqData(preferencesManager)
    }
    _hasValidEqData.value = currentAutoEq != null
}
