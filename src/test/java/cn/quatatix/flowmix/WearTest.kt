/*
 * Sends watch messages to the Wear OS listener service and to simulated Vela watches, then checks
 * the toggle, the applied EQ, the tile and the state pushed back. On the Wear OS side, the service
 * is built by Robolectric and its handler's message client is swapped for RecordingMessageClient,
 * which records each send in sent. On the Vela side, FlowmixApplication.onCreate runs again and
 * SimulatedWatches connects watches, whose received list holds the pushed states. Before each
 * test, process state is forgotten, both handlers' static instances are cleared by reflection, and
 * the speaker is set as the only output. waitFor and settle give the background work and the main
 * looper time to run.
 */
package cn.quatatix.flowmix

import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import cn.quatatix.flowmix.audio.AudioDevice
import cn.quatatix.flowmix.data.AutoEqData
import cn.quatatix.flowmix.data.AutoEqFrequencies
import cn.quatatix.flowmix.data.EqBandConfig
import cn.quatatix.flowmix.service.FlowmixToggleManager
import cn.quatatix.flowmix.service.FlowmixWearListenerService
import cn.quatatix.flowmix.storage.DeviceConfigManager
import cn.quatatix.flowmix.vela.VelaMessageHandler
import cn.quatatix.flowmix.wear.FlowmixWearState
import cn.quatatix.flowmix.wear.WearMessageHandler
import cn.quatatix.flowmix.wearable.FlowmixWearableState
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.MessageEvent
import com.google.gson.Gson
import com.xiaomi.xms.wearable.SimulatedWatch
import com.xiaomi.xms.wearable.SimulatedWatches
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WearTest {

    /**
     * Robolectric's application for this test; no API domains are set up here.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val configs get() = DeviceConfigManager.getInstance(app)

    /** What the Wear OS handler sent through Play Services' message client: node id, path, JSON. */
    private val sent = CopyOnWriteArrayList<Triple<String, String, String>>()

    @Before
    fun freshProcess() {
        forgetProcessState()
        // Nulls each handler's static "instance" field, made accessible first, so the next
        // getInstance builds a new handler.
        listOf(WearMessageHandler::class.java, VelaMessageHandler::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        // The speaker becomes the only output device, so it is the current device in every test.
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(speaker))
    }

    /**
     * Each toggle message flips Flowmix, the tile follows, and one state goes out per toggle; the
     * last state says disabled.
     */
    @Test
    fun aWearToggleMessageTogglesFlowmixAndTheTileFollows() {
        val service = wearService()
        service.onMessageReceived(message("/flowmix/toggle_flowmix"))
        waitFor { tileEnabled() && sent.size == 1 }
        assertTrue(FlowmixToggleManager.isFlowmixEnabled().value)

        service.onMessageReceived(message("/flowmix/toggle_flowmix"))
        waitFor { !tileEnabled() && sent.size == 2 }
        assertFalse(FlowmixToggleManager.isFlowmixEnabled().value)
        assertFalse(wearState(sent.last().third).isEnabled)
    }

    @Test
    fun aWearSelectEqAppliesTheStoredEqAndRequestStateAnswersTheSender() {
        val speaker = onSpeakerWithStoredEqsAndFlowmixOn()
        val service = wearService()
        // The EQ is chosen by name, with the name's bytes as data.
        service.onMessageReceived(message("/flowmix/select_eq", "B".toByteArray()))
        waitFor { bandGains().all { it == -6f } && sent.size == 1 }

        // A state request from a second node is answered to that node on the state path, with the
        // device, on-state, current EQ and history.
        service.onMessageReceived(message("/flowmix/request_state", node = "watch-2"))
        waitFor { sent.any { it.first == "watch-2" } }
        val (_, path, json) = sent.first { it.first == "watch-2" }
        assertEquals("/flowmix/state", path)
        val state = wearState(json)
        assertEquals(speaker.name, state.deviceName)
        assertTrue(state.isEnabled)
        assertEquals("B", state.currentEqName)
        // History is listed newest first: A was added after B.
        assertEquals(listOf("A", "B"), state.eqHistory.map { it.name })
    }

    /**
     * A Vela watch toggles with an explicit "flowmix_enabled", selects "B" by name and asks for
     * the state; each change is pushed back to it.
     */
    @Test
    fun aVelaWatchTogglesSelectsAndRequestsTheStateAndReceivesIt() {
        val speaker = onSpeakerWithStoredEqsAndFlowmixOn()
        val watch = velaWatch()
        // Retried until send returns true, once the watch can send.
        waitFor { watch.send(vela("toggle_flowmix", "flowmix_enabled" to false)) }
        waitFor { !tileEnabled() && velaStates(watch).any { !it.isEnabled } }

        watch.send(vela("toggle_flowmix", "flowmix_enabled" to true))
        waitFor { tileEnabled() && velaStates(watch).last().isEnabled }
        watch.send(vela("select_eq", "eq_name" to "B"))
        waitFor { bandGains().all { it == -6f } && velaStates(watch).last().currentEqName == "B" }

        // Earlier pushes are allowed to finish and are cleared, so only the answer to this request
        // is read.
        settle()
        watch.received.clear()
        watch.send(vela("request_state"))
        waitFor { watch.received.isNotEmpty() }
        val state = velaStates(watch).last()
        assertEquals(speaker.name, state.deviceName)
        assertTrue(state.isEnabled)
        assertEquals(listOf("A", "B"), state.eqHistory.map { it.name })
    }

    /** Two Vela watches connecting at once: each gets one copy of the state that one of them asks for. */
    @Test
    fun twoVelaWatchesConnectingAtOnceEachReceiveTheStateOnce() {
        (app as FlowmixApplication).onCreate()
        // Both watches connect to the app started just above.
        val watches = listOf("vela-1", "vela-2").map { SimulatedWatches.of(app).connect(it) }
        settle()
        watches.forEach { it.received.clear() }
        watches[0].send(vela("request_state"))
        waitFor { watches.all { it.received.isNotEmpty() } }
        settle()
        // One state each: the request from the first watch does not send a second copy to either.
        assertEquals(listOf(1, 1), watches.map { it.received.size })
    }

    /**
     * Unknown types, bad payloads, a toggle with no "flowmix_enabled" and an unknown EQ name leave
     * the gains, the on-state and the applied "A" as they were.
     */
    @Test
    fun anUnknownTypeOrAMalformedPayloadChangesNothing() {
        onSpeakerWithStoredEqsAndFlowmixOn()
        val before = bandGains()
        val service = wearService()
        service.onMessageReceived(message("/flowmix/reboot"))
        // Bytes that name no stored EQ.
        service.onMessageReceived(message("/flowmix/select_eq", byteArrayOf(-1, 0, 66)))
        // Exactly one message goes out for the two Wear OS messages.
        waitFor { sent.size == 1 }
        val watch = velaWatch()
        waitFor { watch.send(vela("factory_reset")) }
        // JSON cut off after the "eq_name" key.
        watch.send("{\"type\":\"select_eq\",\"eq_name\":".toByteArray())
        watch.send(vela("toggle_flowmix"))
        watch.send(vela("select_eq", "eq_name" to "C"))

        settle()
        assertEquals(before, bandGains())
        assertTrue(tileEnabled() && FlowmixToggleManager.isFlowmixEnabled().value)
        assertEquals("A", configs.getCurrentDeviceConfig()!!.autoEqConfig!!.eqData!!.name)
    }

    /** The speaker is the output, its history holds EQ "A" (+6 dB) then "B" (-6 dB), "A" is applied. */
    private fun onSpeakerWithStoredEqsAndFlowmixOn(): AudioDevice {
        // The speaker the device monitor reports; the wait makes sure saves below go to the config
        // manager's current device.
        val speaker = FlowmixToggleManager.getAudioDeviceManager(app).deviceMonitor.currentDevice.value!!
        waitFor { configs.currentDeviceId.value == speaker.id }
        val (a, b) = listOf("A" to 6f, "B" to -6f).map { (name, gain) ->
            AutoEqData(AutoEqFrequencies.FREQUENCIES.map { EqBandConfig(it.toFloat(), gain) }, name)
        }
        // B is added before A, so A is the newest history entry and also the applied curve.
        runBlocking {
            configs.addAutoEqToHistory(speaker, b)
            configs.addAutoEqToHistory(speaker, a)
            configs.saveAutoEqConfig(speaker, a)
        }
        FlowmixToggleManager.toggleFlowmix(app, false)
        // Returns only after the tile is on and every band carries A's +6 dB.
        waitFor { tileEnabled() && bandGains().all { it == 6f } }
        return speaker
    }

    /** The listener service as Play Services starts it, its handler sending through [sent]. */
    private fun wearService(): FlowmixWearListenerService {
        val service = Robolectric.buildService(FlowmixWearListenerService::class.java).create().get()
        // The client is swapped on the handler getInstance returns after the service is built, so
        // sends from then on land in sent.
        WearMessageHandler.getInstance(app).messageClient = RecordingMessageClient()
        return service
    }

    /** The app starts anew (its Vela handler with it) and a simulated Vela watch connects. */
    private fun velaWatch(): SimulatedWatch {
        (app as FlowmixApplication).onCreate()
        // Connects under the id "vela-1".
        return SimulatedWatches.of(app).connect("vela-1")
    }

    /** Lets half a second of background work (and the pushes it makes) run out. */
    private fun settle() = repeat(50) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }

    /**
     * A message with request id 0, empty data and node "watch-1" unless given.
     */
    private fun message(path: String, data: ByteArray = ByteArray(0), node: String = "watch-1") = object : MessageEvent {
        override fun getRequestId() = 0
        override fun getPath() = path
        override fun getSourceNodeId() = node
        override fun getData() = data
    }

    /**
     * "type" comes first, then the fields: vela("select_eq", "eq_name" to "B") gives
     * {"type":"select_eq","eq_name":"B"} as UTF-8 bytes.
     */
    private fun vela(type: String, vararg fields: Pair<String, Any>) = Gson().toJson(mapOf("type" to type, *fields)).toByteArray()

    private fun wearState(json: String) = Gson().fromJson(json, FlowmixWearState::class.java)

    /**
     * Each pushed payload is decoded as UTF-8 and parsed as a state.
     */
    private fun velaStates(watch: SimulatedWatch) = watch.received.map { Gson().fromJson(String(it), FlowmixWearableState::class.java) }

    /** Play Services' message client where no Play Services run: it records what is sent. */
    private inner class RecordingMessageClient : MessageClient(app, GoogleApi.Settings.DEFAULT_SETTINGS) {
        override fun sendMessage(nodeId: String, path: String, data: ByteArray?): Task<Int> {
            // data!! makes a null payload throw here.
            sent += Triple(nodeId, path, String(data!!))
            // A completed task whose value is the count of sends so far.
            return Tasks.forResult(sent.size)
        }
        override fun sendRequest(nodeId: String, path: String, data: ByteArray?): Task<ByteArray> = unused()
        override fun addListener(listener: OnMessageReceivedListener): Task<Void> = unused()
        override fun addListener(listener: OnMessageReceivedListener, uri: Uri, filter: Int): Task<Void> = unused()
        override fun removeListener(listener: OnMessageReceivedListener): Task<Boolean> = unused()
        override fun addRpcService(service: RpcService, path: String): Task<Void> = unused()
        override fun addRpcService(service: RpcService, path: String, node: String): Task<Void> = unused()
        override fun removeRpcService(service: RpcService): Task<Boolean> = unused()
        private fun unused(): Nothing = throw UnsupportedOperationException()
    }
}
