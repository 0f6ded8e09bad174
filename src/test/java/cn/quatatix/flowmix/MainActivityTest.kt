/*
 * Drives MainActivity under Robolectric through an empty Compose rule and checks the results in
 * DeviceConfigManager, in the effect's band gains and on the quick-settings tile. The cases cover
 * GraphicEQ files and import intents, the main switch, share codes, the update notice, sign-in,
 * the invisible background mode, EQ memory and volume memory. Before each test, startApp points
 * the FlowSync and update API types at this test's servers, then forgetProcessState and
 * finishOnboarding run in that order, so a launch lands on the main screen. Curves are seeded with
 * saveCurve before launch or while the screen is open. Every controller made by launch() is kept
 * in launched and closed in stop() before the servers shut down. Many checks poll with await,
 * because clicks, intents and device changes take effect on background work.
 */
package cn.quatatix.flowmix

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.service.quicksettings.Tile
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import cn.quatatix.flowmix.audio.AudioDevice
import cn.quatatix.flowmix.audio.AudioDeviceType
import cn.quatatix.flowmix.data.AutoEqData
import cn.quatatix.flowmix.data.AutoEqFrequencies
import cn.quatatix.flowmix.data.CloudSyncStatus
import cn.quatatix.flowmix.data.EqBandConfig
import cn.quatatix.flowmix.network.ApiDomainManager.ApiType
import cn.quatatix.flowmix.audio.RingerStateMonitor
import cn.quatatix.flowmix.service.EQSelectorDialogService
import cn.quatatix.flowmix.service.FlowmixKeepAliveService
import cn.quatatix.flowmix.service.FlowmixQuickSettingsTileService
import cn.quatatix.flowmix.service.FlowmixToggleManager
import cn.quatatix.flowmix.storage.DeviceConfigManager
import cn.quatatix.flowmix.sync.await
import cn.quatatix.flowmix.sync.finishOnboarding
import cn.quatatix.flowmix.sync.launchMain
import cn.quatatix.flowmix.sync.startApp
import cn.quatatix.flowmix.ui.MainViewModel
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAlertDialog
import stubs.servers.FlowSyncServer
import stubs.servers.UpdateServer

/**
 * The main screen's jobs through MainActivity, as the user reaches them, against the stand-ins.
 * The phone plays through its speaker, and onboarding was finished with the permissions granted.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The rule starts no activity itself; launchMain is handed it, so node finders reach the
     * MainActivity each test launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Serves the share-code, sign-in and sync calls; its recorded requests are drained in the
     * plain-launch test to count the clipboard fetches.
     */
    private val flowSync = FlowSyncServer()
    /**
     * Announces one flowmix release whose version "1.1.0" and note "Faster sync" the plain-launch
     * test expects on screen.
     */
    private val update = UpdateServer(mapOf("flowmix" to UpdateServer.Release(2, "1.1.0", "Faster sync", 12_000_000L)))
    private lateinit var app: Application
    /**
     * A getter, not a stored value, so each use asks getInstance for the app of the current test.
     */
    private val configs get() = DeviceConfigManager.getInstance(app)
    /**
     * The device id saveCurve stores curves under and the volume memory lookup reads, so both
     * refer to the same output.
     */
    private val speaker = "BUILTIN_SPEAKER"
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Startup order is fixed: the app and its API domains come first, then the process state is
     * forgotten, then onboarding is marked finished.
     */
    @Before
    fun phone() {
        // Each pair maps an API type to a server's base URL, so the app's FlowSync and update
        // calls reach this test's servers.
        app = startApp(ApiType.FLOWSYNC_API to flowSync.baseUrl, ApiType.UPDATE_API to update.baseUrl)
        forgetProcessState()
        finishOnboarding(app)
    }

    /**
     * Screens are closed before the servers shut down, so nothing still on screen makes requests
     * to a stopped server.
     */
    @After
    fun stop() {
        // destroyed, so that no screen of this test keeps following FlowmixToggleManager in the next
        launched.forEach { it.close() }
        // Shut down last, after every launched controller is closed.
        flowSync.server.shutdown()
        update.server.shutdown()
    }

    /**
     * An ACTION_VIEW on a .txt file is parsed as AutoEQ GraphicEQ, named after the file, applied,
     * and added to the device's history.
     */
    @Test
    fun aGraphicEqFileOpenedWithViewIsSavedToTheDeviceAndApplied() {
        val activity = launchWithFlowmixOn()
        val file = File(app.cacheDir, "HD 600.txt")
        // One "frequency gain" pair per band, joined by "; ": a frequency under 1000 gets 4.5, any
        // other gets -2, after a -6 dB preamp line.
        file.writeText("Preamp: -6 dB\nGraphicEQ: " + AutoEqFrequencies.FREQUENCIES.joinToString("; ") { "$it ${if (it < 1000) 4.5 else -2}" })
        // newIntent hands the intent to the running activity, as a second open of a file would.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)))
        val gains = AutoEqFrequencies.FREQUENCIES.map { if (it < 1000) 4.5f else -2f }
        // List equality needs the same 127 values in the same order, so this passes only once
        // every band has its parsed gain.
        await { bandGains() == gains }
        val config = configs.getCurrentDeviceConfig()!!
        // The ".txt" suffix is dropped: "HD 600.txt" becomes the name "HD 600", both in the
        // applied config and in the newest history entry.
        assertEquals("HD 600", config.autoEqConfig!!.eqData!!.name)
        assertEquals("HD 600", config.autoEqHistory!!.entries.first().name)

        // a text file without a GraphicEQ line is reported and nothing is saved
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("Preamp: -6 dB\n") }
        // The config was captured after the first import, so equality below shows the second file
        // left it untouched.
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(notes)))
        awaitText("不是 AutoEQ GraphicEQ 文件")
        assertEquals(config, configs.getCurrentDeviceConfig())
    }

    @Test
    fun theSeeqIntentImports127GainsClampedAndIgnoresAnyOtherCount() {
        val activity = launchWithFlowmixOn()
        val gains = FloatArray(127) { if (it == 0) -42.5f else 1.5f }
        // The curve's name comes from "eq_name" and the gains from "gain_values", given as a
        // FloatArray.
        activity.newIntent(Intent("cn.example.flowmix.action.IMPORT_AUTOEQ").putExtra("eq_name", "seeq").putExtra("gain_values", gains))
        // The first band is clamped from -42.5 to -30 and the other 126 keep 1.5.
        await { bandGains() == listOf(-30f) + List(126) { 1.5f } }
        val config = configs.getCurrentDeviceConfig()!!
        assertEquals("seeq", config.autoEqConfig!!.eqData!!.name)

        // One value short of 127; no await is used, since nothing is expected to change, so the
        // check runs once the UI is idle.
        activity.newIntent(Intent("cn.example.flowmix.action.IMPORT_AUTOEQ").putExtra("eq_name", "short").putExtra("gain_values", FloatArray(126)))
        compose.waitForIdle()
        assertEquals(config, configs.getCurrentDeviceConfig())
    }

    /**
     * A curve stored before launch is the one the switch applies, and the tile service reports the
     * effect as active.
     */
    @Test
    fun theSwitchTurnsTheEffectOnAndTheTileFollows() {
        saveCurve("Warm", 3f)
        launchWithFlowmixOn()
        assertTrue(effect().enabled)
        // 127 bands, each at the stored 3 dB.
        assertEquals(List(127) { 3f }, bandGains())
        // A tile service built fresh reads the current state in onStartListening, so its state
        // reflects the switch flipped on screen.
        val tile = Robolectric.buildService(FlowmixQuickSettingsTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    }

    /**
     * A code made by quick share and typed back into quick get brings back the shared curve after
     * another one was applied.
     */
    @Test
    fun quickShareThenQuickGetRestoresTheConfig() {
        saveCurve("Shared", 2f)
        launch()
        compose.onNodeWithText("快速分享").performScrollTo().performClick()
        awaitText("已复制分享码")
        // The code is read back from the first item of the system clipboard and must match the one
        // shown on screen.
        val kaomoji = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        compose.onNodeWithText("分享码: $kaomoji").assertExists()

        // Saved while the screen is open; the label update shows that the screen follows the
        // stored config.
        saveCurve("Other", -4f)
        awaitText("当前 EQ: Other")
        // Typed into the share-code field, which is found by its label text.
        compose.onNodeWithText("分享码").performScrollTo().performTextInput(kaomoji)
        compose.onNodeWithText("快速获取").performScrollTo().performClick()
        awaitText("当前 EQ: Shared")
        // Every band of the restored config is back at the shared 2 dB.
        assertEquals(List(127) { 2f }, configs.getCurrentDeviceConfig()!!.autoEqConfig!!.eqData!!.bands.map { it.gain })
    }

    /**
     * A launch shows the newer release, and a share code on the clipboard at launch is fetched
     * once and imported.
     */
    @Test
    fun aPlainLaunchShowsTheNewerVersionAndFetchesAKaomojiOnTheClipboardOnce() {
        saveCurve("Shared", 2f)
        val first = launch()
        awaitText("新版本 1.1.0")
        compose.onNodeWithText("Faster sync").assertExists()
        compose.onNodeWithText("快速分享").performScrollTo().performClick()
        awaitText("已复制分享码")
        // Closing the first screen leaves the copied code on the clipboard for the next launch.
        first.close()

        // the code copied before this launch is fetched and imported, and a resume fetches it no more
        saveCurve("Other", -4f)
        val second = launch()
        awaitText("当前 EQ: Shared")
        // A pause and resume of the same screen must not fetch the clipboard code again.
        second.pause().resume()
        // Drains every request the FlowSync server recorded, waiting up to one second for each; a
        // null ends the sequence.
        val paths = generateSequence { flowSync.server.takeRequest(1, TimeUnit.SECONDS) }.map { it.requestUrl?.encodedPath }
        // Exactly one fetch over the whole test, counting both launches and the resume.
        assertEquals(1, paths.count { it == "/api/qks/get" })
    }

    /**
     * Clicking sign-in shows a signed-in line, then sync reaches SYNCED, and the login flag is
     * cleared.
     */
    @Test
    fun signingInShowsTheUserAndSyncReachesSynced() {
        launch()
        compose.onNodeWithText("登录").performScrollTo().performClick()
        // Substring match, because the signed-in line also carries the user.
        await { compose.onAllNodesWithText("已登录", substring = true).fetchSemanticsNodes().isNotEmpty() }
        awaitText("云同步: ${CloudSyncStatus.SYNCED}")
        assertFalse(MainActivity.isLoginInProgress)
    }

    /**
     * With auto-enter on, back keeps the effect running in the invisible background; the tile then
     * turns it off, and reopening takes the same manager back.
     */
    @Test
    fun backWithAutoEnterKeepsTheEffectInTheInvisibleBackgroundAndReopeningTakesItBack() {
        // Bands at -5 dB with a global gain of -3 dB, so the reopened screen can be checked for
        // both values.
        saveCurve("Night", -5f, gain = -3f)
        val activity = launchWithFlowmixOn()
        // Matching on the label and on toggleability picks the switch, not a bare text node with
        // the same label.
        compose.onNode(hasText("返回时自动进入隐秘后台") and isToggleable()).performScrollTo().performClick()
        // Kept so that the reopened screen can be shown to reuse this exact instance.
        val manager = FlowmixToggleManager.audioEffectManager!!

        activity.get().onBackPressedDispatcher.onBackPressed()
        await { FlowmixToggleManager.isInInvisibleBackgroundMode }
        // Started-service intents are taken one at a time until none remain; the wait ends once
        // the keep-alive service is among them.
        await { generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == FlowmixKeepAliveService::class.java.name } }
        assertTrue(activity.get().isFinishing)
        // The activity is driven through pause, stop and destroy by hand; the effect and the tile
        // must stay on after that.
        activity.pause().stop().destroy()
        assertTrue(effect().enabled && tileEnabled())

        // A tile click while no screen is open turns the effect off.
        Robolectric.buildService(FlowmixQuickSettingsTileService::class.java).create().get().onClick()
        await { !tileEnabled() }
        assertFalse(effect().enabled)

        // The new screen's view model holds the same manager, leaves background mode, and shows
        // the stored global gain, curve name and band gains.
        val reopened = launch().get()
        val viewModel = ViewModelProvider(reopened)[MainViewModel::class.java]
        assertSame(manager, viewModel.audioEffectManager)
        assertFalse(FlowmixToggleManager.isInInvisibleBackgroundMode)
        assertEquals(-3f, viewModel.uiState.value.globalGain)
        assertEquals("Night", viewModel.uiState.value.currentEqData!!.name)
        assertEquals(List(127) { -5f }, bandGains())
    }

    /**
     * With EQ memory on, reconnecting the Bluetooth output offers its stored EQs in a selector
     * dialog; after an on-and-off toggle, no selector is started.
     */
    @Test
    fun eqMemoryOnForTheBluetoothOutputOffersItsEqsOnReconnectAndOffOpensNothing() {
        val buds = AudioDevice("BLUETOOTH_A2DP", "蓝牙耳机", AudioDeviceType.BLUETOOTH_A2DP, true)
        // Two 127-band curves: "A" at +6 dB on every band and "B" at -6 dB.
        val (a, b) = listOf("A" to 6f, "B" to -6f).map { (name, gain) -> AutoEqData(AutoEqFrequencies.FREQUENCIES.map { EqBandConfig(it.toFloat(), gain) }, name) }
        // && short-circuits: each later call runs only if the one before it returned true. B is
        // added after A and A is applied.
        runBlocking { configs.addAutoEqToHistory(buds, a) && configs.addAutoEqToHistory(buds, b) && configs.saveAutoEqConfig(buds, a) }
        saveCurve("Flat", 0f)
        launchWithFlowmixOn()
        // The shadow AudioManager lets the test add and remove output devices as a plug and unplug
        // would.
        val outputs = shadowOf(app.getSystemService(AudioManager::class.java))
        val headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        val eqMemory = compose.onNode(hasText("EQ 记忆") and isToggleable())
        // Unplugging falls back to the speaker's flat curve (0 dB); plugging back in applies the
        // headset's stored "A" (+6 dB).
        val reconnect = {
            outputs.removeOutputDevice(headset, true)
            await { bandGains() == List(127) { 0f } }
            outputs.addOutputDevice(headset, true)
            await { bandGains() == List(127) { 6f } }
            awaitText("当前 EQ: A")
        }
        // The first connection already switches to the headset's stored "A".
        outputs.addOutputDevice(headset, true)
        awaitText("当前 EQ: A")

        // turned on and off again: a reconnect opens nothing
        eqMemory.performScrollTo().performClick().performClick()
        // Called once with its result dropped; after the reconnect below, the same call is
        // expected to return an empty list.
        selectorStarts()
        reconnect()
        assertEquals(emptyList<Intent>(), selectorStarts())

        // A single click turns EQ memory on, so this reconnect starts the selector.
        eqMemory.performScrollTo().performClick()
        reconnect()
        val started = selectorStarts()
        // The selector service is built from the intent that was started and given one start
        // command (flags 0, start id 1).
        Robolectric.buildService(EQSelectorDialogService::class.java, started.first()).create().startCommand(0, 1)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // B was added after A and is listed first. Item 1, which is A, the curve in use, is
        // checked.
        assertEquals(listOf("B", "A"), shadowOf(dialog).items.map { it.toString() })
        assertEquals(1, dialog.listView.checkedItemPosition)
        // Picking item 0, "B", applies -6 dB on every band.
        shadowOf(dialog).clickOnItem(0)
        await { bandGains() == List(127) { -6f } }
    }

    /**
     * In the invisible background, a tile click restores the remembered volume for each state and
     * leaves the effect off, but only while volume memory is on.
     */
    @Test
    fun inTheInvisibleBackgroundATileToggleMovesTheVolumeOnlyWithVolumeMemoryOn() {
        saveCurve("Night", -5f)
        var activity = launchWithFlowmixOn()
        val audio = app.getSystemService(AudioManager::class.java)!!
        // Integer percent of the music stream: with a maximum of 15, a volume of 12 gives 1200 /
        // 15 = 80.
        val percent = { audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }
        val memory = { FlowmixToggleManager.volumeMemoryManager.loadVolumeMemory(AudioDevice(speaker, "Speaker", AudioDeviceType.BUILTIN_SPEAKER, false)) }
        // Sets the music stream to the percent (with a maximum of 15, 80 gives 12 and 40 gives 6).
        // It then broadcasts the volume change so the app sees it.
        val volumeTo = { to: Int ->
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * to / 100, 0)
            app.sendBroadcast(Intent(RingerStateMonitor.VOLUME_CHANGED_ACTION).putExtra(RingerStateMonitor.EXTRA_VOLUME_STREAM_TYPE, AudioManager.STREAM_MUSIC))
        }
        val switch = { label: String -> compose.onNode(hasText(label) and isToggleable()).performScrollTo().performClick() }
        // Reads the activity var at call time, so after the relaunch below it sends the new screen
        // to the background.
        val toBackground = {
            activity.get().onBackPressedDispatcher.onBackPressed()
            await { FlowmixToggleManager.isInInvisibleBackgroundMode }
            activity.pause().stop().destroy()
        }
        // One tile service is built and reused for both background stints.
        val tile = Robolectric.buildService(FlowmixQuickSettingsTileService::class.java).create().get()
        switch("返回时自动进入隐秘后台")
        switch("音量记忆")
        await { configs.getCurrentDeviceConfig()!!.volumeMemory?.enabled == true }
        // With the effect on, 80% is remembered as the enabled volume.
        volumeTo(80)
        await { memory()?.enabledVolume == 80 }
        switch("Flowmix")
        await { !tileEnabled() }
        // With the effect off, 40% is remembered as the disabled volume.
        volumeTo(40)
        await { memory()?.disabledVolume == 40 }

        // volume memory on: the toggle moves to the volume remembered for each state, the effect stays off
        toBackground()
        tile.onClick()
        await { percent() == 80 && tileEnabled() }
        assertFalse(effect().enabled)
        tile.onClick()
        await { percent() == 40 && !tileEnabled() }

        // volume memory off: the toggle turns the effect on and leaves the volume alone
        activity = launch()
        switch("音量记忆")
        await { configs.getCurrentDeviceConfig()!!.volumeMemory?.enabled == false }
        toBackground()
        tile.onClick()
        await { tileEnabled() && effect().enabled }
        // The volume stays at the 40% set before.
        assertEquals(40, percent())
    }

    /**
     * Every launch is recorded so that stop() can close it.
     */
    private fun launch(): ActivityController<MainActivity> = launchMain(app, compose).also { launched += it }

    /**
     * Turns the main switch on and waits until the effect manager and the tile both report it on.
     */
    private fun launchWithFlowmixOn(): ActivityController<MainActivity> = launch().also {
        compose.onNode(hasText("Flowmix") and isToggleable()).performScrollTo().performClick()
        await { FlowmixToggleManager.audioEffectManager?.isEnabled() == true && tileEnabled() }
    }

    private fun awaitText(text: String) = await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Stores a flat 127-band curve as the speaker's AutoEQ, with the given global gain. */
    private fun saveCurve(name: String, bandGain: Float, gain: Float = 0f) = runBlocking {
        // One band per AutoEQ frequency at the same gain, so a later read gives 127 equal values.
        val bands = AutoEqFrequencies.FREQUENCIES.map { EqBandConfig(it.toFloat(), bandGain) }
        // The global gain is stored as the target preamp.
        configs.saveAutoEqConfig(AudioDevice(speaker, "Speaker", AudioDeviceType.BUILTIN_SPEAKER, false), AutoEqData(bands, name), targetPreamp = gain)
    }
}
