/*
 * Robolectric tests of CloudSyncManager against FlowSyncServer, with SecondDevice acting as a
 * second client connected to the same server. Before each test the app is started against the
 * server and signed in, and the user ID is kept as the key of that user's stored collection.
 * synced waits for the first pull from the cloud, and seedCloud writes a collection straight into
 * the server. The tests cover both directions of config pushes, merging with timestamps and tab
 * settings, live updates to the running effect, token errors, and stopping on sign-out.
 */
package cn.quatatix.flowmix.sync

import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import cn.quatatix.flowmix.auth.AuthManager
import cn.quatatix.flowmix.bandGains
import cn.quatatix.flowmix.tileEnabled
import cn.quatatix.flowmix.data.AutoEqConfig
import cn.quatatix.flowmix.data.AutoEqData
import cn.quatatix.flowmix.data.AutoEqFrequencies
import cn.quatatix.flowmix.data.CloudDeviceConfigCollection
import cn.quatatix.flowmix.data.CloudSyncStatus
import cn.quatatix.flowmix.data.DeviceConfig
import cn.quatatix.flowmix.data.EqBandConfig
import cn.quatatix.flowmix.data.WebSocketState
import cn.quatatix.flowmix.network.ApiDomainManager.ApiType
import cn.quatatix.flowmix.network.NetworkManager
import cn.quatatix.flowmix.service.FlowmixToggleManager
import cn.quatatix.flowmix.storage.DeviceConfigManager
import io.logto.sdk.android.LogtoClient
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import stubs.servers.FlowSyncServer

@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val server = FlowSyncServer()
    /**
     * Sync and config work runs in this scope on Main. Cancelling it in stop ends the coroutines a
     * test leaves running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var app: Application
    private lateinit var user: String

    @Before
    fun signedIn() {
        app = startApp(ApiType.FLOWSYNC_API to server.baseUrl)
        user = signIn(app, scope)
    }

    @After
    fun stop() {
        scope.cancel()
        server.server.shutdown()
        // tokenErrorBacksOff sets the lifetime to 0, so it is restored here for the tests that
        // follow.
        LogtoClient.tokenLifetimeSeconds = 3600L
    }

    private val configs get() = DeviceConfigManager.getInstance(app)

    /** The app's one manager, started, once its first pull from the cloud has finished. */
    private fun synced(): CloudSyncManager {
        val manager = CloudSyncManager.getInstance(app, scope)
        await { manager.syncStatus.value == CloudSyncStatus.SYNCED }
        return manager
    }

    private fun seedCloud(lastUpdated: Long, vararg configs: DeviceConfig) {
        // The configs are keyed by deviceId as JSON under the user's ID, and lastUpdated is the
        // collection timestamp used to decide which copy is newer.
        server.collections[user] = NetworkManager.gson.toJsonTree(
            CloudDeviceConfigCollection(user, configs.associateBy { it.deviceId }, lastUpdated),
        ).asJsonObject
    }

    @Test
    fun savedConfigReachesServerAndSecondDevice() {
        synced()
        val other = SecondDevice(server.baseUrl, user)
        other.next("connection_established")
        // The save is a suspend call, so it is launched on the scope. Meanwhile the second device
        // waits for the "config_updated" message, which carries the device ID and the full config.
        scope.launch { configs.updateSingleDeviceConfig(DeviceConfig("usb-1", "USB DAC")) }
        val update = other.next("config_updated").getAsJsonObject("data")
        assertEquals("usb-1", update.get("audioDeviceId").asString)
        assertEquals("USB DAC", update.getAsJsonObject("config").get("deviceName").asString)
        // The server's stored collection must also hold the new config, not just pass it on.
        assertEquals("USB DAC", server.collections[user]!!.getAsJsonObject("configs").getAsJsonObject("usb-1").get("deviceName").asString)
    }

    @Test
    fun configFromSecondDeviceIsStored() {
        synced()
        val other = SecondDevice(server.baseUrl, user)
        other.next("connection_established")
        // A config pushed by the other client must land in the local store, which is polled until
        // the name matches.
        other.syncToCloud(DeviceConfig("bt-2", "Buds"))
        await { configs.getDeviceConfig("bt-2")?.deviceName == "Buds" }
    }

    /**
     * After a restart the application's start-up picks the signed-in session up again and starts
     * the one manager, and the cloud copy wins but for tab settings.
     */
    @Test
    fun storedCollectionAppliedOnConnectKeepingTabSettings() {
        // The local copy is hidden from tabs and has tab order 2. The cloud copy is one second
        // newer and carries tab order 7.
        configs.saveConfigs(configs.deviceConfigs.value.withDevice(DeviceConfig("usb-1", "Local", hiddenFromTabs = true, tabOrder = 2)))
        seedCloud(System.currentTimeMillis() + 1000, DeviceConfig("usb-1", "Cloud", tabOrder = 7), DeviceConfig("bt-2", "Buds"))
        app = startApp(ApiType.FLOWSYNC_API to server.baseUrl)
        app.onCreate()
        // The start-up creates the manager asynchronously, so this polls its static INSTANCE field
        // through reflection until it has been set.
        await { CloudSyncManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null) != null }
        synced()
        val usb = configs.getDeviceConfig("usb-1")!!
        // The newer cloud name wins, while hiddenFromTabs and tabOrder keep their local values of
        // true and 2.
        assertEquals("Cloud", usb.deviceName)
        assertEquals(true, usb.hiddenFromTabs)
        assertEquals(2, usb.tabOrder)
        assertEquals("Buds", configs.getDeviceConfig("bt-2")!!.deviceName)
    }

    /** A cloud update for the output device in use reaches the running effect; one for another device is only stored. */
    @Test
    fun configUpdatedForTheDeviceInUseIsAppliedToTheRunningEffect() {
        // the toggle manager only: the app's CloudSyncManager already holds this DeviceConfigManager
        FlowmixToggleManager.appContext = null
        // Clearing these makes the toggle manager build a new effect and device manager for this
        // app.
        FlowmixToggleManager.audioEffectManager = null
        FlowmixToggleManager._isFlowmixEnabled.value = false
        shadowOf(app.getSystemService(AudioManager::class.java))
            .setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        val speaker = FlowmixToggleManager.getAudioDeviceManager(app).deviceMonitor.currentDevice.value!!
        // The wait lasts until the config manager follows the speaker as the current device, so
        // the saved curve below belongs to the device in use.
        await { configs.currentDeviceId.value == speaker.id }
        scope.launch { configs.saveAutoEqConfig(speaker, curve(1f)) }
        await { configs.getDeviceConfig(speaker.id)?.autoEqConfig != null }
        // Turning Flowmix on starts the effect with the saved curve, so every band sits at gain 1.
        FlowmixToggleManager.toggleFlowmix(app, false)
        await { tileEnabled() }
        assertTrue(bandGains().all { it == 1f })
        synced()
        val other = SecondDevice(server.baseUrl, user)
        other.next("connection_established")
        fun push(config: DeviceConfig) {
            other.syncToCloud(config)
            // Each push waits until the local store holds the pushed AutoEq config, and only then
            // checks the effect.
            await { configs.getDeviceConfig(config.deviceId)?.autoEqConfig == config.autoEqConfig }
        }

        push(DeviceConfig("bt-2", "Buds", autoEqConfig = AutoEqConfig(curve(-6f))))
        // The config for bt-2 is stored, but the effect keeps gain 1 because bt-2 is not the
        // device in use.
        assertTrue(bandGains().all { it == 1f })
        // lastUpdated is set one second ahead so the update counts as newer than the local copy,
        // and its gain of −4 must then reach the running effect.
        push(configs.getDeviceConfig(speaker.id)!!.copy(lastUpdated = System.currentTimeMillis() + 1000, autoEqConfig = AutoEqConfig(curve(-4f))))
        await { bandGains().all { it == -4f } }
    }

    /**
     * Builds a curve with the same gain on all 127 shared frequencies.
     */
    private fun curve(gain: Float) = AutoEqData(AutoEqFrequencies.FREQUENCIES.map { EqBandConfig(it.toFloat(), gain) }, "curve $gain")

    @Test
    fun tokenErrorBacksOff() {
        // Logging out first lets the next sign-in start a new session, whose tokens expire at once
        // with a lifetime of 0.
        scope.launch { AuthManager.getInstance(app, NetworkManager.getFlowSyncApi()).logout() }
        await { AuthManager.getInstance(app, NetworkManager.getFlowSyncApi()).authInfo.value == null }
        LogtoClient.tokenLifetimeSeconds = 0L
        signIn(app, scope)
        val manager = CloudSyncManager.getInstance(app, scope)
        await { manager.errorMessage.value?.startsWith("Token验证失败") == true }
        assertEquals(CloudSyncStatus.ERROR, manager.syncStatus.value)
        // The failure leaves the status at ERROR, and the message starts and ends with the fixed
        // texts checked here.
        assertTrue(manager.errorMessage.value!!.endsWith("秒后重试"))
    }

    @Test
    fun notNewerCountsAsSynced() {
        // The seeded cloud timestamp is one hour in the future, so the local change that follows
        // is older than the cloud copy.
        val future = System.currentTimeMillis() + 3_600_000
        seedCloud(future, DeviceConfig("usb-1", "Cloud"))
        val manager = synced()
        val statuses = Collections.synchronizedList(mutableListOf<CloudSyncStatus>())
        // An unconfined collector records each emission right away, so the short SYNCING state is
        // not lost to conflation.
        scope.launch(Dispatchers.Unconfined) { manager.syncStatus.collect { statuses.add(it) } }
        scope.launch { configs.updateSingleDeviceConfig(DeviceConfig("bt-2", "Buds")) }
        await { CloudSyncStatus.SYNCING in statuses && statuses.last() != CloudSyncStatus.SYNCING }
        assertEquals(CloudSyncStatus.SYNCED, statuses.last())
        assertNull(manager.errorMessage.value)
        // The status must go through SYNCING and settle on SYNCED with no error message, while the
        // server keeps the seeded future timestamp.
        assertEquals(future, server.collections[user]!!.get("lastUpdated").asLong)
    }

    @Test
    fun signOutStopsSync() {
        val manager = synced()
        // Logging out must stop sync, leaving the status OFFLINE and the socket DISCONNECTED.
        scope.launch { AuthManager.getInstance(app, NetworkManager.getFlowSyncApi()).logout() }
        await { manager.syncStatus.value == CloudSyncStatus.OFFLINE && manager.connectionState.value == WebSocketState.DISCONNECTED }
    }
}
