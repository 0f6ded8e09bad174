// Stand-in for Xiaomi's wearable SDK (com.xiaomi.xms.wearable): see Wearable.kt.
package com.xiaomi.xms.wearable.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.xiaomi.xms.wearable.SimulatedWatches

enum class Permission {
    DEVICE_MANAGER,
    NOTIFY
}

class AuthApi internal constructor(private val watches: SimulatedWatches) {
    /** A connected watch grants what is asked; a node that is not connected fails the task. */
    fun requestPermission(nodeId: String, vararg permissions: Permission): Task<Array<Permission>> =
        if (watches.find(nodeId) != null) Tasks.forResult(arrayOf(*permissions))
        else Tasks.forException(IllegalStateException("未连接的设备: $nodeId"))
}
