/*
 * Reports the stored AutoEQ data to the callback, or null when no preferences manager exists or
 * loading throws.
 */
package cn.quatatix.flowmix.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import cn.quatatix.flowmix.data.EqData

/**
 * 在无UI模式下获取当前AutoEQ配置
 */
suspend fun FlowmixToggleManager.getCurrentAutoEqInInvisibleMode(callback: (EqData?) -> Unit) {
    try {
        val preferencesManager = preferencesManager
        if (preferencesManager != null) {
            // Loading runs on the IO dispatcher; the callback is invoked back in the caller's
            // context.
            val currentAutoEq = withContext(Dispatchers.IO) {
                loadEqData(preferencesManager)
            }
            callback(currentAutoEq)
        } else {
            callback(null)
        }
    } catch (e: Exception) {
        callback(null)
    }
}
