// Stand-in for Xiaomi's wearable SDK (com.xiaomi.xms.wearable): see Wearable.kt.
package com.xiaomi.xms.wearable.message

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.xiaomi.xms.wearable.SimulatedWatch
import com.xiaomi.xms.wearable.SimulatedWatches

fun interface OnMessageReceivedListener {
    fun onMessageReceived(nodeId: String, data: ByteArray)
}

/** Messages between the app and one connected watch; a node that is not connected fails the task. */
class MessageApi internal constructor(private val watches: SimulatedWatches) {

    fun addListener(nodeId: String, listener: OnMessageReceivedListener): Task<Void?> =
        withWatch(nodeId) { it.listener = listener; null }

    fun removeListener(nodeId: String): Task<Void?> = withWatch(nodeId) { it.listener = null; null }

    /** The task's result is the number of bytes sent. */
    fun sendMessage(nodeId: String, data: ByteArray): Task<Int> = withWatch(nodeId) { it.received.add(data.copyOf()); data.size }

    private fun <T> withWatch(nodeId: String, action: (SimulatedWatch) -> T): Task<T> {
        val watch = watches.find(nodeId) ?: return Tasks.forException(IllegalStateException("未连接的设备: $nodeId"))
        return Tasks.forResult(action(watch))
    }
}
