/*
 * Robolectric tests of the keep-alive foreground service and what starts it: ServiceManager, the
 * quick-settings tile, the boot broadcast, the job and the service's watchdog. Each test begins
 * from cleared process state and a fresh ServiceManager. startRequestedService takes the start
 * request the app queued and drives create and startCommand, just as the system would. Two
 * preference flags decide whether anything starts at boot or from the job:
 * "invisible_background_enabled" in flowmix_prefs and "flowmix_enabled" in flowmix_tile_prefs. The
 * notification with ID 1001 shows the current state, and notificationText reads its text.
 */
package cn.quatatix.flowmix.service

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import cn.quatatix.flowmix.audio.AudioDevice
import cn.quatatix.flowmix.audio.AudioDeviceType
import cn.quatatix.flowmix.bandGains
import cn.quatatix.flowmix.data.AutoEqData
import cn.quatatix.flowmix.data.AutoEqFrequencies
import cn.quatatix.flowmix.data.EqBandConfig
import cn.quatatix.flowmix.data.WebSocketState
import cn.quatatix.flowmix.effect
import cn.quatatix.flowmix.forgetProcessState
import cn.quatatix.flowmix.network.ApiDomainManager.ApiType
import cn.quatatix.flowmix.storage.DeviceConfigManager
import cn.quatatix.flowmix.sync.CloudSyncManager
import cn.quatatix.flowmix.sync.await
import cn.quatatix.flowmix.sync.signIn
import cn.quatatix.flowmix.sync.startApp
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import stubs.servers.FlowSyncServer

@RunWith(RobolectricTestRunner::class)
class KeepAliveServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() {
        forgetProcessState()
        // ServiceManager caches its instance in a static field, so it is nulled here. Otherwise
        // the next getInstance would hand back a manager from an earlier test.
        ServiceManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** Builds and starts the service the app asked Android to start, as Android would. */
    private fun startRequestedService(): ServiceController<FlowmixKeepAliveService> {
        // The start may be requested off the test thread, so this waits for it. nextStartedService
        // then removes the request from the queue, and later checks see only new requests.
        await { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        assertEquals(FlowmixKeepAliveService::class.java.name, intent.component!!.className)
        // startCommand(0, 1) delivers the intent with no flags and start ID 1.
        return Robolectric.buildService(FlowmixKeepAliveService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Reads the text of notification ID 1001, or null if it is not posted. "android.text" is the
     * key under which Notification stores its content text.
     */
    private fun notificationText(): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001)
            ?.extras?.getCharSequence("android.text")?.toString()

    private fun setPref(file: String, key: String, value: Boolean) {
        // Mode 0 is MODE_PRIVATE. commit writes at once, so a receiver or job that runs straight
        // after sees the value.
        app.getSharedPreferences(file, 0).edit().putBoolean(key, value).commit()
    }

    @Test
    fun startShowsTheFlowmixStateATileToggleChangesItAndStopCancelsIt() {
        val manager = ServiceManager.getInstance(app)
        // Starting with true must give the enhanced channel and "Now On" text, and a tile click
        // must then switch the posted text to "Now Off".
        manager.startKeepAliveService(true)
        val service = startRequestedService()

        val foreground = shadowOf(service.get()).lastForegroundNotification
        assertEquals("flowmix_keep_alive_enhanced", foreground.channelId)
        assertTrue(foreground.extras.getCharSequence("android.text")!!.startsWith("Now On"))
        await { notificationText()?.startsWith("Now On") == true }

        Robolectric.buildService(FlowmixQuickSettingsTileService::class.java).create().get().onClick()
        await { notificationText()?.startsWith("Now Off") == true }

        manager.stopKeepAliveService()
        // Stopping removes the notification, records a stop request for the same service class,
        // and isRunning turns false once the service is destroyed.
        await { notificationText() == null }
        assertEquals(FlowmixKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(FlowmixKeepAliveService.isRunning())
    }

    @Test
    fun bootStartsTheServiceAndSchedulesTheJobOnlyWhenAFeatureIsOn() {
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the broadcast to the boot receiver before the checks
        // run.
        shadowOf(Looper.getMainLooper()).idle()
        // With both flags off, a boot neither starts the service nor schedules job 1001.
        assertNull(shadowOf(app).nextStartedService)
        assertNull(jobs.getPendingJob(1001))

        setPref("flowmix_prefs", "invisible_background_enabled", true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService
        assertEquals(FlowmixKeepAliveService::class.java.name, started.component!!.className)
        // The default is true, so getting false proves the extra was set to false explicitly,
        // since only the invisible-background flag is on.
        assertFalse(started.getBooleanExtra("is_flowmix_enabled", true))
        assertNotNull(jobs.getPendingJob(1001))
    }

    @Test
    fun aBootWithTheInvisibleBackgroundOnTakesItUpAgainWithTheEffect() {
        shadowOf(app.getSystemService(AudioManager::class.java))
            .setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        val bands = AutoEqFrequencies.FREQUENCIES.map { EqBandConfig(it.toFloat(), 4f) }
        runBlocking { DeviceConfigManager.getInstance(app).saveAutoEqConfig(AudioDevice("BUILTIN_SPEAKER", "扬声器", AudioDeviceType.BUILTIN_SPEAKER, false), AutoEqData(bands, "Night")) }
        setPref("flowmix_prefs", "invisible_background_enabled", true)
        setPref("flowmix_tile_prefs", "flowmix_enabled", true)

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        startRequestedService()
        // Once the boot has started the service, the effect must come up enabled with every band
        // at 4, in invisible-background mode and with Flowmix on.
        await { FlowmixToggleManager.audioEffectManager != null && effect().enabled && bandGains().all { it == 4f } }
        assertTrue(FlowmixToggleManager.isInInvisibleBackgroundMode && FlowmixToggleManager.isFlowmixEnabled().value)
    }

    @Test
    fun theJobRestartsADeadServiceUnderTheSameRule() {
        val job = Robolectric.buildService(KeepAliveJobService::class.java).create().get()
        val params = Shadow.newInstanceOf(JobParameters::class.java)
        setPref("flowmix_tile_prefs", "flowmix_enabled", true)
        // This service stays created, which counts as running for the job's check.
        val alive = Robolectric.buildService(FlowmixKeepAliveService::class.java).create()
        job.onStartJob(params)
        // The service is alive, so the job starts nothing.
        assertNull(shadowOf(app).nextStartedService)

        alive.destroy()
        job.onStartJob(params)
        // Once the service is destroyed, the job restarts it. The default of false makes the true
        // result prove the extra was set.
        assertTrue(shadowOf(app).nextStartedService.getBooleanExtra("is_flowmix_enabled", false))

        setPref("flowmix_tile_prefs", "flowmix_enabled", false)
        job.onStartJob(params)
        // With flowmix_enabled off, the job starts nothing even though the service is dead.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun theWatchdogReconnectsAWebSocketDroppedByTheServer() {
        val server = FlowSyncServer()
        // The scope runs the sync work on Main. Cancelling it in finally stops that work even if
        // an assert fails.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        try {
            val app = startApp(ApiType.FLOWSYNC_API to server.baseUrl)
            signIn(app, scope)
            val sync = CloudSyncManager.getInstance(app, scope)
            await { sync.connectionState.value == WebSocketState.AUTHENTICATED }
            FlowmixKeepAliveService.startService(app)
            val service = startRequestedService()

            // Dropping the server's connections moves the socket to DISCONNECTED. Advancing the
            // main looper 60 seconds of fake time runs the service's delayed checks, which must
            // bring it back to AUTHENTICATED.
            server.dropConnections()
            await { sync.connectionState.value == WebSocketState.DISCONNECTED }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            await { sync.connectionState.value == WebSocketState.AUTHENTICATED }
            service.destroy()
        } finally {
            scope.cancel()
            server.server.shutdown()
        }
    }
}
