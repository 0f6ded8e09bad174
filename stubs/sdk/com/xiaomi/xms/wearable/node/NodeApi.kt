// Stand-in for Xiaomi's wearable SDK (com.xiaomi.xms.wearable): see Wearable.kt.
package com.xiaomi.xms.wearable.node

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.xiaomi.xms.wearable.SimulatedWatches

class Node(val id: String)

class NodeApi internal constructor(private val watches: SimulatedWatches) {
    /** The watches connected now. */
    val connectedNodes: Task<List<Node>>
        get() = Tasks.forResult(watches.connected.map { Node(it.id) })
}
