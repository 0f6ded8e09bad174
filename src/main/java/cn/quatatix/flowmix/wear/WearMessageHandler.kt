package cn.quatatix.flowmix.wear

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.google.android.gms.wearable.Wearable

/**
 * Wear OS 消息处理器
 *
 * Tells the watches connected through the Wearable data layer that the phone's config changed;
 * they ask for the state again on /flowmix/request_state.
 */
class WearMessageHandler private constructor(private val context: Context) {

    fun notifyConfigChanged() {
        try {
            Wearable.getNodeClient(context).connectedNodes.addOnSuccessListener { nodes ->
                nodes.forEach { Wearable.getMessageClient(context).sendMessage(it.id, PATH_CONFIG_CHANGED, ByteArray(0)) }
            }
        } catch (e: Exception) {
            Log.e(TAG, "通知手表配置变化失败: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "WearMessageHandler"
        private const val PATH_CONFIG_CHANGED = "/flowmix/config_changed"

        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: WearMessageHandler? = null

        fun getInstance(context: Context): WearMessageHandler {
            return instance ?: synchronized(this) {
                instance ?: WearMessageHandler(context.applicationContext).also { instance = it }
            }
        }
    }
}
