/*
 * Links the app to wearable nodes through the Wearable SDK's node, message, auth and service APIs.
 * initialize fetches the APIs and registers a service-connection listener; when the service
 * connects, the handler marks itself ready, refreshes its node list in its own IO scope and starts
 * the channel sync jobs. Each known node gets the shared message listener, so incoming payloads
 * are typed, passed to VelaMessageHandler and then forwarded to registered WearableListeners.
 * Outgoing state is serialized to JSON and sent to each known node through sendMessage, and
 * release undoes the registrations and clears the state.
 */
package cn.quatatix.flowmix.vela

import android.content.Context
import android.util.Log
import cn.quatatix.flowmix.wearable.FlowmixWearableState
import cn.quatatix.flowmix.wearable.VelaOSDevice
import cn.quatatix.flowmix.wearable.WearableDevice
import cn.quatatix.flowmix.wearable.WearableListener
import com.google.gson.Gson
import com.xiaomi.xms.wearable.Wearable
import com.xiaomi.xms.wearable.auth.AuthApi
import com.xiaomi.xms.wearable.auth.Permission
import com.xiaomi.xms.wearable.message.MessageApi
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener
import com.xiaomi.xms.wearable.node.Node
import com.xiaomi.xms.wearable.node.NodeApi
import com.xiaomi.xms.wearable.service.ServiceApi
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * VelaOS 设备连接处理器
 */
class VelaOSHandler(private val context: Context) {

    companion object {
        private const val TAG = "VelaOSHandler"
    }

    /**
     * Assigned together in initialize and never reset, so every other method depends on initialize
     * having reached these lines.
     */
    private lateinit var nodeApi: NodeApi
    private lateinit var messageApi: MessageApi
    private lateinit var authApi: AuthApi
    private lateinit var serviceApi: ServiceApi

    /**
     * Written by the service callback and release and read from other threads; volatile makes the
     * latest write visible to initialize and isInitialized.
     */
    @Volatile
    private var isInitializedFlag = false
    
    /**
     * The SupervisorJob keeps one failing child, such as a single sync channel, from cancelling
     * its siblings.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val listeners = mutableListOf<WearableListener>()
    // Read by senders and incoming messages while a refresh rebuilds it on another thread
    private val connectedDevices = CopyOnWriteArrayList<VelaOSDevice>()
    
    fun initialize() {
        // Returns early only after a service connection; failures while getting the APIs are
        // logged and leave the lateinit fields unset.
        if (isInitializedFlag) return
        
        try {
            nodeApi = Wearable.getNodeApi(context)
            messageApi = Wearable.getMessageApi(context)
            authApi = Wearable.getAuthApi(context)
            serviceApi = Wearable.getServiceApi(context)
            
            // Done before the connection listener is registered, so VelaMessageHandler already
            // holds this handler when onServiceConnected can first fire.
            VelaMessageHandler.getInstance(context).setVelaOSHandler(this)
            
            serviceApi.registerServiceConnectionListener(serviceConnectionListener)
            
        } catch (e: Exception) {
            Log.e(TAG, "穿戴服务初始化失败", e)
        }
    }
    
    private val serviceConnectionListener = object : com.xiaomi.xms.wearable.service.OnServiceConnectionListener {
        // The flag is set first, and the refresh is only launched, so the state update and sync
        // jobs start without waiting for the node query.
        override fun onServiceConnected() {
            isInitializedFlag = true
            scope.launch { refreshConnectedDevices() }
            broadcastStateUpdate()
            startReactiveSync()
        }

        // Neither the flag nor the device list is changed on disconnect.
        override fun onServiceDisconnected() {
        }
    }

    /**
     * Starts one independent coroutine for each of channels 2 to 5.
     */
    fun startReactiveSync() {
        scope.launch { VelaChannelSync.run(context, 2) }
        scope.launch { VelaChannelSync.run(context, 3) }
        scope.launch { VelaChannelSync.run(context, 4) }
        scope.launch { VelaChannelSync.run(context, 5) }
    }
    
    suspend fun refreshConnectedDevices() {
        try {
            // Bridges the task callbacks into a suspension; a failure resumes with the exception,
            // which the catch below swallows, leaving the list as it was.
            val nodes = suspendCancellableCoroutine<List<Node>> { cont ->
                nodeApi.connectedNodes
                    .addOnSuccessListener { cont.resume(it) }
                    .addOnFailureListener { cont.resumeWithException(it) }
            }
            
            // Nodes that are gone are dropped and new ones added, so a device that stays connected
            // is never missing from the list during a refresh.
            connectedDevices.removeIf { device -> nodes.none { it.id == device.id } }
            // Example: a list of A and B with nodes B and C loses A to removeIf, keeps B because
            // addIfAbsent finds it equal, and gains C.
            nodes.forEach { node ->
                val device = VelaOSDevice(
                    id = node.id,
                    name = node.id,
                    isConnected = true
                )
                connectedDevices.addIfAbsent(device)
                // Runs for every node on every refresh, including nodes that were already known.
                registerMessageListenerForDevice(node.id)
            }
        } catch (e: Exception) {
        }
    }
    
    fun addMessageListener(listener: WearableListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }
    
    fun removeMessageListener(listener: WearableListener) {
        listeners.remove(listener)
    }
    
    /**
     * Sends one at a time, and each send may wait up to 5 seconds; individual send results are
     * ignored, and an empty path is passed.
     */
    suspend fun broadcastState(state: FlowmixWearableState) {
        try {
            val json = Gson().toJson(state)
            val data = json.toByteArray(Charsets.UTF_8)
            connectedDevices.forEach { sendMessage(it.id, "", data) }
        } catch (e: Exception) {
        }
    }
    
    /**
     * Refreshes first so the snapshot reflects the latest node query; if that query fails, the
     * previous list is returned as a copy.
     */
    suspend fun getConnectedDevices(): List<WearableDevice> {
        refreshConnectedDevices()
        return connectedDevices.toList()
    }
    
    fun isInitialized(): Boolean = isInitializedFlag
    
    /**
     * A single instance is shared by all nodes, and nodeId tells the handler which node sent the
     * payload.
     */
    private val messageListener = OnMessageReceivedListener { nodeId, data ->
        handleIncomingMessage(nodeId, data)
    }
    
    /**
     * Triggers a one-off sync on channel 0.
     */
    fun broadcastStateUpdate() {
        scope.launch { VelaChannelSync.run(context, 0) }
    }

    /**
     * Example: a payload of {"type":"x"} yields type "x"; a missing or non-string type yields "".
     * Listeners are notified only when the sender is in connectedDevices, and they receive the
     * text re-encoded as UTF-8 with no path.
     */
    private fun handleIncomingMessage(nodeId: String, data: ByteArray) {
        try {
            val jsonString = String(data, Charsets.UTF_8)
            // The message type travels in the JSON payload; a malformed payload ends here.
            val type = Gson().fromJson(jsonString, Map::class.java)["type"] as? String ?: ""
            VelaMessageHandler.getInstance(context).handleMessage(type, data)
            
            val device = connectedDevices.find { it.id == nodeId }
            if (device != null) {
                listeners.forEach { listener ->
                    listener.onMessageReceived(device, null, jsonString.toByteArray())
                }
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * A failed registration is swallowed and leaves that node without a message listener.
     */
    suspend fun registerMessageListenerForDevice(nodeId: String) {
        try {
            suspendCancellableCoroutine<Unit> { cont ->
                messageApi.addListener(nodeId, messageListener)
                    .addOnSuccessListener { cont.resume(Unit) }
                    .addOnFailureListener { cont.resumeWithException(it) }
            }
        } catch (e: Exception) {
        }
    }
    
    /**
     * Asks each device in turn for DEVICE_MANAGER and NOTIFY; the granted array is discarded, and
     * a failure on one device does not stop the rest.
     */
    suspend fun requestPermissions() {
        connectedDevices.forEach { device ->
            try {
                suspendCancellableCoroutine<Array<Permission>> { cont ->
                    authApi.requestPermission(device.id, Permission.DEVICE_MANAGER, Permission.NOTIFY)
                        .addOnSuccessListener { cont.resume(it) }
                        .addOnFailureListener { cont.resumeWithException(it) }
                }
            } catch (e: Exception) {
            }
        }
    }

    suspend fun sendMessage(targetNodeId: String, path: String, data: ByteArray): Boolean {
        return try {
            var success = false
            // Counted down by whichever callback fires first.
            val latch = CountDownLatch(1)
            messageApi.sendMessage(targetNodeId, data)
                .addOnSuccessListener { 
                    success = true
                    latch.countDown() 
                }
                .addOnFailureListener { 
                    success = false
                    latch.countDown() 
                }
            // Waits on an IO thread for up to 5 seconds, so a caller on the main thread, where the
            // callbacks run, is not blocked; on timeout the result is false even if the send later
            // succeeds, because success is only read once here.
            withContext(Dispatchers.IO) { latch.await(5, TimeUnit.SECONDS) }
            success
        } catch (e: Exception) {
            // Reached when starting the send or the wait itself throws.
            false
        }
    }

    
    /**
     * The listeners are removed before the list is cleared because their ids come from it, and
     * resetting the flag lets initialize run again.
     */
    fun release() {
        try {
            serviceApi.unregisterServiceConnectionListener(serviceConnectionListener)
        } catch (e: Exception) {}
        
        connectedDevices.forEach { device ->
            messageApi.removeListener(device.id).addOnSuccessListener { 
                // Successfully removed
            }
        }
        listeners.clear()
        connectedDevices.clear()
        isInitializedFlag = false
    }
}
