// Stand-in for Xiaomi's wearable SDK (com.xiaomi.xms.wearable): see Wearable.kt.
package com.xiaomi.xms.wearable.service

import com.xiaomi.xms.wearable.SimulatedWatches

interface OnServiceConnectionListener {
    fun onServiceConnected()
    fun onServiceDisconnected()
}

class ServiceApi internal constructor(private val watches: SimulatedWatches) {
    /** The listener hears of the service at once while a watch is connected, else when one connects. */
    fun registerServiceConnectionListener(listener: OnServiceConnectionListener) {
        watches.serviceListeners.add(listener)
        if (watches.connected.isNotEmpty()) listener.onServiceConnected()
    }

    fun unregisterServiceConnectionListener(listener: OnServiceConnectionListener) {
        watches.serviceListeners.remove(listener)
    }
}
