/*
 * Robolectric tests that drive FlowmixToggleManager end to end. Each test resets the process-wide
 * singletons and starts with the speaker as the only output at full volume. It then stores AutoEQ
 * curves per device through DeviceConfigManager and toggles Flowmix, changes the output or volume,
 * or clicks the tile. Finally it checks the pre-EQ gains on the DynamicsProcessing effect the
 * manager drives. The work finishes on other threads and the main looper, so the tests poll with
 * waitFor. The tile preference serves as the sign that a toggle has finished.
 */
package cn.quatatix.flowmix

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.audiofx.AudioEffect
import android.media.audiofx.DynamicsProcessing
import android.service.quicksettings.Tile
import cn.quatatix.flowmix.audio.AudioDevice
import cn.quatatix.flowmix.audio.AudioDeviceType
import cn.quatatix.flowmix.audio.AudioEffectManager
import cn.quatatix.flowmix.audio.RingerStateMonitor
import cn.quatatix.flowmix.data.AutoEqData
import cn.quatatix.flowmix.data.AutoEqFrequencies
import cn.quatatix.flowmix.data.EqBandConfig
import cn.quatatix.flowmix.data.EqualLoudnessCompensationConfig
import cn.quatatix.flowmix.data.VolumeMemoryConfig
import cn.quatatix.flowmix.service.EQSelectorDialogService
import cn.quatatix.flowmix.service.FlowmixKeepAliveService
import cn.quatatix.flowmix.service.FlowmixQuickSettingsTileService
import cn.quatatix.flowmix.service.FlowmixToggleManager
import cn.quatatix.flowmix.service.keepalive.VolumeKeyMonitor
import cn.quatatix.flowmix.storage.DeviceConfigManager
import cn.quatatix.flowmix.storage.LocalDevicePreferencesManager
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioEffect
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FlowmixToggleManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val audioManager = context.getSystemService(AudioManager::class.java)!!
    private val configs get() = DeviceConfigManager.getInstance(context)
    private val wired = AudioDevice("WIRED_HEADPHONES", "有线耳机", AudioDeviceType.WIRED_HEADPHONES, false)

    @Before
    fun freshProcess() {
        // Reset first so the singletons are rebuilt against this test's context; the speaker-only
        // output list makes the speaker the starting device.
        forgetProcessState()
        shadowOf(audioManager).setOutputDevices(listOf(outputOfType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
        // At full volume, equal loudness compensation leaves a curve unchanged, as the volume
        // test's first assert shows.
        setVolumePercent(100)
    }

    @Test
    fun turningOnAppliesTheCurrentDevicesCurveAndOffDisablesIt() {
        // The curve is +5 dB below 200 Hz and -3 dB above. Passing false says Flowmix is currently
        // off, so it turns on.
        val gains = saveCurve(startOnSpeaker()) { if (it < 200) 5f else -3f }

        FlowmixToggleManager.toggleFlowmix(context, false)
        // Waits for the stored tile state before reading the effect, so the checks come after the
        // toggle has completed.
        waitFor { tileEnabled() }
        assertTrue(effect().enabled)
        assertEquals(gains, bandGains())

        FlowmixToggleManager.toggleFlowmix(context, true)
        waitFor { !tileEnabled() }
        assertFalse(effect().enabled)
    }

    @Test
    fun aTileClickTogglesFlowmixAndTheTileFollows() {
        saveCurve(startOnSpeaker()) { 2f }
        // onStartListening refreshes the tile from the stored state, so it is called again after
        // each click before qsTile is read.
        val tileService = Robolectric.buildService(FlowmixQuickSettingsTileService::class.java).create().get()
        tileService.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tileService.qsTile.state)

        tileService.onClick()
        waitFor { tileEnabled() }
        tileService.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tileService.qsTile.state)
        assertTrue(FlowmixToggleManager.isFlowmixEnabled().value && effect().enabled)

        tileService.onClick()
        waitFor { !tileEnabled() }
        tileService.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tileService.qsTile.state)
        assertFalse(effect().enabled)
    }

    @Test
    fun switchingTheOutputDeviceAppliesThatDevicesConfig() {
        saveCurve(startOnSpeaker()) { 1f }
        // The speaker and the wired device get different curves, +1 and -4 dB, so the gains show
        // which device's config is applied.
        val wiredGains = saveCurve(wired) { -4f }
        FlowmixToggleManager.toggleFlowmix(context, false)
        waitFor { tileEnabled() }

        // Adding wired headphones must make them the current device; the wait requires both the
        // config id and the applied gains to follow.
        shadowOf(audioManager).addOutputDevice(outputOfType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES), true)
        waitFor { configs.currentDeviceId.value == wired.id && bandGains() == wiredGains }
        assertTrue(effect().enabled)
    }

    @Test
    fun aVolumeChangeWithEqualLoudnessOnChangesTheAppliedGains() {
        val speaker = startOnSpeaker()
        val gains = saveCurve(speaker) { 0f }
        // Equal loudness and volume memory are both on for the speaker; the flat curve still
        // applies unchanged at 100%.
        runBlocking { configs.saveEqualLoudnessCompensationConfig(speaker, EqualLoudnessCompensationConfig(enabled = true)) }
        runBlocking { configs.saveVolumeMemoryConfig(speaker, VolumeMemoryConfig(enabled = true)) }
        FlowmixToggleManager.toggleFlowmix(context, false)
        waitFor { tileEnabled() }
        assertEquals(gains, bandGains())

        // The volume drops to 20% and the broadcast mimics the system volume change the ringer
        // state monitor listens for.
        setVolumePercent(20)
        context.sendBroadcast(
            Intent(RingerStateMonitor.VOLUME_CHANGED_ACTION)
                .putExtra(RingerStateMonitor.EXTRA_VOLUME_STREAM_TYPE, AudioManager.STREAM_MUSIC)
        )
        // the bands are written one by one on a background thread: wait until the last one is raised too
        waitFor { bandGains().let { it.first() > 0f && it.last() > 0f } }
        val quiet = bandGains()
        // The lower volume must lift the lowest band more than the highest, with both above zero,
        // while 2103 Hz stays at exactly 0 dB.
        assertTrue(quiet.first() > quiet.last() && quiet.last() > 0f)
        assertEquals(0f, quiet[AutoEqFrequencies.FREQUENCIES.indexOf(2103)], 0f)
        // Volume memory records the new level for the speaker as 20, the percent just set.
        assertEquals(20, FlowmixToggleManager.volumeMemoryManager.loadVolumeMemory(speaker)?.enabledVolume)
    }

    @Test
    fun aVolumeKeySeenByTheKeepAliveServiceReachesTheVolumeHandling() {
        val speaker = startOnSpeaker()
        saveCurve(speaker) { 0f }
        runBlocking { configs.saveEqualLoudnessCompensationConfig(speaker, EqualLoudnessCompensationConfig(enabled = true)) }
        FlowmixToggleManager.toggleFlowmix(context, false)
        waitFor { tileEnabled() }
        // Starting the keep-alive service registers its VolumeKeyMonitor receiver, which the next
        // step finds and calls directly.
        val service = Robolectric.buildService(FlowmixKeepAliveService::class.java, Intent()).create().startCommand(0, 1)

        setVolumePercent(20)
        // only the service's volume key monitor sees this change, not the toggle manager's own monitor
        shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .single { it.broadcastReceiver.javaClass.enclosingClass == VolumeKeyMonitor::class.java }
            .broadcastReceiver.onReceive(context, Intent(RingerStateMonitor.VOLUME_CHANGED_ACTION))
        // Expects the same rise in gains as the broadcast test, reached this time only through the
        // service's receiver.
        waitFor { bandGains().let { it.first() > 0f && it.last() > 0f } }
        service.destroy()
    }

    @Test
    fun aDeviceWithEqMemoryConnectingOffersItsStoredEqsAndAppliesTheChosenOne() {
        startOnSpeaker()
        // Two flat curves, A at +6 dB and B at -6 dB, go into the wired device's history, and the
        // stored preference is A.
        val stored = listOf("A" to 6f, "B" to -6f).map { (name, gain) ->
            AutoEqData(AutoEqFrequencies.FREQUENCIES.map { EqBandConfig(it.toFloat(), gain) }, name)
        }
        runBlocking { stored.forEach { configs.addAutoEqToHistory(wired, it) } }
        LocalDevicePreferencesManager(context).setEqPreference(wired.id, "A")
        FlowmixToggleManager.toggleFlowmix(context, false)
        waitFor { tileEnabled() }

        shadowOf(audioManager).addOutputDevice(outputOfType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES), true)
        var started: Intent? = null
        // Connecting the wired device must start EQSelectorDialogService; this polls until a
        // started service intent appears.
        waitFor { started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService; started != null }
        // The captured intent is run through a real service instance so its alert dialog can be
        // inspected.
        Robolectric.buildService(EQSelectorDialogService::class.java, started).create().startCommand(0, 1)
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The expected order is B then A, the reverse of the order in which they were added.
        assertEquals(listOf("B", "A"), dialog.items.map { it.toString() })

        // Picking the first item, B, must set -6 dB on every band and store B as the device's
        // preference.
        dialog.clickOnItem(0)
        waitFor { bandGains().all { it == -6f } }
        assertEquals("B", LocalDevicePreferencesManager(context).getEqPreference(wired.id))
    }

    @Test
    fun aBluetoothOutputThatLeavesIsNeverAppliedNorOfferedAgain() {
        val speakerGains = saveCurve(startOnSpeaker()) { 1f }
        val headset = outputOfType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        val buds = AudioDevice("BLUETOOTH_A2DP", "蓝牙耳机", AudioDeviceType.BLUETOOTH_A2DP, true)
        val budsGains = saveCurve(buds) { -5f }
        LocalDevicePreferencesManager(context).setEqPreference(buds.id, "curve of ${buds.id}")
        FlowmixToggleManager.toggleFlowmix(context, false)
        waitFor { tileEnabled() }

        // the old order of the device flows let the departed device through in some runs only
        repeat(10) {
            // Each connection must apply the buds curve and start at least one selector.
            shadowOf(audioManager).addOutputDevice(headset, true)
            waitFor { bandGains() == budsGains }
            assertTrue(selectorStarts().isNotEmpty())

            shadowOf(audioManager).removeOutputDevice(headset, true)
            // After removal, the speaker's config must return.
            waitFor { configs.currentDeviceId.value != buds.id && bandGains() == speakerGains }
            // selectorStarts drains started services until half a second passes without a new
            // selector start, so a late start caused by the departed device would still be caught.
            assertEquals(emptyList<Intent>(), selectorStarts())
            // Checked again after that quiet period, so a late switch back to the buds curve fails
            // here.
            assertEquals(speakerGains, bandGains())
        }
    }

    @Test
    fun aConfigWhoseApplyKeepsFailingIsRetriedThenReported() {
        saveCurve(startOnSpeaker()) { 3f }
        // A fresh AudioEffectManager with no bands replaces the manager's own, and its effect is
        // set to return AudioEffect.ERROR, so every apply fails.
        FlowmixToggleManager.audioEffectManager = AudioEffectManager(context).also { it.setEqBands(emptyList()) }
        Shadow.extract<ShadowAudioEffect>(effect()).setErrorCode(AudioEffect.ERROR)

        FlowmixToggleManager.toggleFlowmix(context, false)
        waitFor { ShadowLog.getLogsForTag("FlowmixToggleManager").any { it.msg.startsWith("开启 Flowmix 失败") } }
        // Expects the applier to log exactly three failed attempts before the toggle manager
        // reports the failure.
        assertEquals(3, ShadowLog.getLogsForTag("ConfigApplier").count { it.msg.startsWith("应用配置失败") })
        // After the failure the enabled flag falls back to false, and the tile state was never
        // set.
        waitFor { !FlowmixToggleManager.isFlowmixEnabled().value }
        assertFalse(tileEnabled())
    }

    /** Initializes the manager with the speaker as output and waits until it is the current device. */
    private fun startOnSpeaker(): AudioDevice {
        // The device monitor picks up the speaker from freshProcess; the config manager's current
        // id follows asynchronously, hence the wait.
        val speaker = FlowmixToggleManager.getAudioDeviceManager(context).deviceMonitor.currentDevice.value!!
        waitFor { configs.currentDeviceId.value == speaker.id }
        return speaker
    }

    /** Stores a 127-band AutoEQ curve for the device and returns its gains. */
    private fun saveCurve(device: AudioDevice, gain: (Int) -> Float): List<Float> {
        // One band per AutoEQ frequency. gain receives each frequency in Hz as an Int, e.g. 100
        // gives 5f in the first test.
        val bands = AutoEqFrequencies.FREQUENCIES.map { EqBandConfig(it.toFloat(), gain(it)) }
        runBlocking { configs.saveAutoEqConfig(device, AutoEqData(bands, "curve of ${device.id}")) }
        return bands.map { it.gain }
    }

    private fun outputOfType(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

    private fun setVolumePercent(percent: Int) {
        // Integer division rounds down, e.g. with a maximum of 15, 20% gives index 3.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent / 100, 0)
    }
}

/** FlowmixToggleManager and DeviceConfigManager are process-wide; each test is a new process. */
internal fun forgetProcessState() {
    // Clears the cached context, the effect manager and the config manager singleton, and resets
    // both flags, so nothing from one test carries into the next.
    FlowmixToggleManager.appContext = null
    FlowmixToggleManager.audioEffectManager = null
    FlowmixToggleManager._isFlowmixEnabled.value = false
    FlowmixToggleManager.isInInvisibleBackgroundMode = false
    DeviceConfigManager.instance = null
}

/** The effect the manager drives (Robolectric's SDK 35 AudioEffect shadow keeps no list of effects). */
internal fun effect(): DynamicsProcessing = AudioEffectManager::class.java.getDeclaredField("dynamicsProcessing")
    .apply { isAccessible = true }.get(FlowmixToggleManager.audioEffectManager) as DynamicsProcessing

/**
 * Reads every pre-EQ band gain on channel 0 in order, so index i matches
 * AutoEqFrequencies.FREQUENCIES[i].
 */
internal fun bandGains(): List<Float> = effect().let { dp -> (0 until dp.getPreEqByChannelIndex(0).bandCount).map { dp.getPreEqBandByChannelIndex(0, it).gain } }

/**
 * Reads the stored tile state from the file and key the tile's state is kept in; it is false when
 * never written.
 */
internal fun tileEnabled() = RuntimeEnvironment.getApplication().getSharedPreferences("flowmix_tile_prefs", Context.MODE_PRIVATE).getBoolean("flowmix_enabled", false)

internal fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    // Checks every 10 ms, running pending main-looper work each round; fails with "timed out"
    // after 10 s.
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
}

/** The EQ selector starts of the last device change, taken until none has come for half a second. */
internal fun selectorStarts(): List<Intent> {
    val started = mutableListOf<Intent>()
    var quietSince = System.currentTimeMillis()
    // Stops only once 500 ms pass with no new selector start; each start found resets the quiet
    // timer.
    while (System.currentTimeMillis() - quietSince < 500) {
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // No pending start: sleep 10 ms and look again.
        if (intent == null) {
            Thread.sleep(10)
        } else if (intent.component?.className == EQSelectorDialogService::class.java.name) {
            started.add(intent)
            quietSince = System.currentTimeMillis()
        }
    }
    return started
}
