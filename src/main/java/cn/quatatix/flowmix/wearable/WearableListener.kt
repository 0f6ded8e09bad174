/*
 * Callback that receives a message's path, which may be null, and its payload.
 */
package cn.quatatix.flowmix.wearable

/**
 * 穿戴设备消息监听器
 */
interface WearableListener {
    fun onMessageReceived(device: WearableDevice, path: String?, data: ByteArray)
}
