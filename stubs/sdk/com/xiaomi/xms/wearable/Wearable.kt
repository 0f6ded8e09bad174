// Stand-in for Xiaomi's wearable SDK (com.xiaomi.xms.wearable), which no registry here serves:
// only what VelaOSHandler calls, plus SimulatedWatches for a run. See README "Stand-ins".
//
// A plain device stand-in: there is no watch and no wearable service. Each app process
// (application context) has its own SimulatedWatches: the Vela watches a run connects, whose
// messages to the app it sends and whose messages from the app it reads. The service counts as
// connected while a watch is; connecting a watch announces the service again, so the app looks for
// watches anew. The APIs answer with Play Services tasks (completed at once; their listeners run on
// the main thread).
package com.xiaomi.xms.wearable

import android.content.Context
import com.xiaomi.xms.wearable.auth.AuthApi
import com.xiaomi.xms.wearable.message.MessageApi
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener
import com.xiaomi.xms.wearable.node.NodeApi
import com.xiaomi.xms.wearable.service.OnServiceConnectionListener
import com.xiaomi.xms.wearable.service.ServiceApi
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Wearable {
    fun getNodeApi(context: Context) = NodeApi(SimulatedWatches.of(context))
    fun getMessageApi(context: Context) = MessageApi(SimulatedWatches.of(context))
    fun getAuthApi(context: Context) = AuthApi(SimulatedWatches.of(context))
    fun getServiceApi(context: Context) = ServiceApi(SimulatedWatches.of(context))
}

/** The simulated Vela watches of one app process. */
class SimulatedWatches private constructor() {
    internal val connected = CopyOnWriteArrayList<SimulatedWatch>()
    internal val serviceListeners = CopyOnWriteArrayList<OnServiceConnectionListener>()

    internal fun find(nodeId: String): SimulatedWatch? = connected.firstOrNull { it.id == nodeId }

    /** Connects a watch with this node id. */
    fun connect(nodeId: String): SimulatedWatch {
        val watch = SimulatedWatch(nodeId)
        connected.add(watch)
        serviceListeners.forEach { it.onServiceConnected() }
        return watch
    }

    companion object {
        private val byApp = WeakHashMap<Context, SimulatedWatches>()

        @Synchronized
        fun of(context: Context): SimulatedWatches = byApp.getOrPut(context.applicationContext) { SimulatedWatches() }
    }
}

class SimulatedWatch internal constructor(val id: String) {
    @Volatile
    internal var listener: OnMessageReceivedListener? = null

    /** What the app sent to this watch, oldest first. */
    val received = CopyOnWriteArrayList<ByteArray>()

    /** Sends a message from this watch to the app; false while the app does not listen to it. */
    fun send(data: ByteArray): Boolean {
        val app = listener ?: return false
        app.onMessageReceived(id, data)
        return true
    }
}
