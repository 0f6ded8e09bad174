/*
 * Runs MainActivity's tool sections under Robolectric, with the frequency-response, FlowAI and
 * wallpaper API types on live test servers. Every other domain, backups included, points at a port
 * that was closed before the test began. Each test launches the screen and steps through labels
 * with click(), which waits for the labels to appear first, and pick() answers the system picker
 * the button opens with a file URI. Results are read from DeviceConfigManager, the effect's band
 * gains, ApiDomainManager and pixels drawn from the window. setDomain writes domains straight into
 * the shared preferences the domain manager is given at launch.
 */
package cn.quatatix.flowmix

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import cn.quatatix.flowmix.audio.AudioDevice
import cn.quatatix.flowmix.audio.AudioDeviceType
import cn.quatatix.flowmix.data.AutoEqData
import cn.quatatix.flowmix.data.AutoEqFrequencies
import cn.quatatix.flowmix.data.EqBandConfig
import cn.quatatix.flowmix.data.MeasurementCondition
import cn.quatatix.flowmix.data.PeqFilterConfig
import cn.quatatix.flowmix.network.ApiDomainManager
import cn.quatatix.flowmix.network.ApiDomainManager.ApiType
import cn.quatatix.flowmix.network.NetworkManager
import cn.quatatix.flowmix.service.FlowmixToggleManager
import cn.quatatix.flowmix.storage.DeviceConfigManager
import cn.quatatix.flowmix.sync.await
import cn.quatatix.flowmix.sync.finishOnboarding
import cn.quatatix.flowmix.sync.launchMain
import cn.quatatix.flowmix.sync.startApp
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.servers.FlowAIServer
import stubs.servers.FrDatabaseServer
import stubs.servers.WallpaperServer

/**
 * The main screen's FlowAI, headphone database, target curve, wallpaper, config backup and network
 * sections through MainActivity, against the stand-ins. FlowSync, the update check and every
 * backup domain point at a port where nothing listens.
 */
@RunWith(RobolectricTestRunner::class)
class ToolsSectionsTest {
    /**
     * The rule starts no activity; launchMain attaches the screen each test launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val fr = FrDatabaseServer()
    /**
     * With a daily limit of 2, the FlowAI test's third request receives the error answer it
     * expects.
     */
    private val flowAI = FlowAIServer(dailyLimit = 2)
    private val wallpapers = WallpaperServer()
    /**
     * A server is started only to get a URL and then shut down at once, so connections to that URL
     * are refused.
     */
    private val unreachable = MockWebServer().run { start(); url("/").toString().also { shutdown() } }
    private lateinit var app: Application
    /**
     * Every test must assign it, since stop() closes it unconditionally.
     */
    private lateinit var activity: ActivityController<MainActivity>
    private val configs get() = DeviceConfigManager.getInstance(app)

    @Before
    fun phone() {
        app = startApp(
            ApiType.FR_API to fr.baseUrl, ApiType.FLOWAI_API to flowAI.baseUrl, ApiType.MAGIC_API to wallpapers.baseUrl,
            ApiType.FLOWSYNC_API to unreachable, ApiType.UPDATE_API to unreachable,
        )
        // Every API type's backup is the closed port, so a failing primary has no working fallback
        // unless a test sets one.
        ApiType.entries.forEach { setDomain("backup_url_", it, unreachable) }
        forgetProcessState()
        finishOnboarding(app)
    }

    @After
    fun stop() {
        activity.close()
        listOf(fr.server, flowAI.server, wallpapers.server).forEach { it.shutdown() }
    }

    /**
     * Each applied FlowAI suggestion replaces the device's PEQ with one 80 Hz peak filter and
     * shapes the band gains; the third request shows the service's error.
     */
    @Test
    fun anAppliedFlowAiSuggestionBecomesTheDevicesPeqInPlaceOfTheLastOneAndAnErrorIsShown() {
        activity = launchMain(app, compose)
        compose.onNode(hasText("Flowmix") and isToggleable()).performClick()
        await { FlowmixToggleManager.audioEffectManager?.isEnabled() == true }
        // The band index used to check the 80 Hz filter; indexOf gives -1 if 78 is not in the
        // list, and the lookup below would throw.
        val at80Hz = AutoEqFrequencies.FREQUENCIES.indexOf(78)
        // The second wish's filter must replace the first one's, not be added next to it.
        for ((wish, gain) in listOf("more bass" to 3f, "less bass" to -3f)) {
            // Replacement clears the previous wish before typing the new one.
            compose.onNodeWithText("想要的声音").performScrollTo().performTextReplacement(wish)
            click("AI 调音")
            // "应用" is clicked only once the suggestion's text shows, built from the sign: "Bass +3
            // dB" or "Bass -3 dB".
            click("应用", after = "Bass ${if (gain > 0) "+" else "-"}3 dB")
            // A one-element list shows the earlier filter was replaced; the filter is number 1 at
            // 80 Hz with Q 0.7, of type PEAK.
            await { configs.getCurrentDeviceConfig()?.peqData?.config?.filters == listOf(PeqFilterConfig(1, 80f, gain, 0.7f, "PEAK")) }
            await { kotlin.math.abs(bandGains()[at80Hz] - gain) < 0.1f }
            // The highest band stays within 0.1 dB of 0, far from the peak.
            assertEquals(0f, bandGains().last(), 0.1f)
        }
        // the service's error answer
        click("AI 调音")
        awaitText("AI 调音失败: Daily limit reached")
    }

    /**
     * Picking a headphone from source, brand and model stores its measurement, with both channels
     * equal and a 127-frequency small form.
     */
    @Test
    fun aHeadphonePickedFromSourceBrandAndListHasItsMeasurementInTheDeviceConfig() {
        activity = launchMain(app, compose)
        listOf("耳机数据库", "oratory1990: GRAS 43AG measurements", "Sennheiser", "Sennheiser HD 600").forEach { click(it) }
        await { configs.getCurrentDeviceConfig()?.measurementData != null }
        val data = configs.getCurrentDeviceConfig()!!.measurementData!!
        assertEquals(listOf(-4.1f, -1f, 0f, 4.2f, -2.5f, -9f), NetworkManager.gson.fromJson(data.rChannel, MeasurementCondition::class.java).spl_values)
        // The source gives one curve, so both channels hold the same data.
        assertEquals(data.lChannel, data.rChannel)
        // The small form has one frequency per band, 127 in all.
        assertEquals(127, NetworkManager.gson.fromJson(data.lChannelSmall, MeasurementCondition::class.java).validFrequencies.size)
    }

    /**
     * A target curve saved from the headphone index is listed next to the cloud curves; only it
     * has a delete button, and deleting it leaves the cloud ones.
     */
    @Test
    fun aLocalTargetCurveFromTheHeadphonesIndexIsListedWithTheCloudOnesAndOnlyItIsDeleted() {
        activity = launchMain(app, compose)
        listOf("全部耳机", "Moondrop Aria (Crinacle)", "将 Aria 存为目标曲线").forEach { click(it) }
        awaitText("Aria (本地)")
        listOf("Harman over-ear 2018", "Diffuse field").forEach { compose.onNodeWithText(it).assertExists() }
        // Exactly one delete button, so the cloud curves cannot be deleted.
        assertEquals(1, compose.onAllNodesWithText("删除").fetchSemanticsNodes().size)
        click("删除")
        await { compose.onAllNodesWithText("Aria (本地)").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Harman over-ear 2018").assertExists()
    }

    /**
     * Native graphics mode makes drawing the window produce real pixels to compare.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theBackgroundShowsTheWallpaperServersImageForTheChosenType() {
        activity = launchMain(app, compose)
        click("壁纸: 无")
        click("风景横图")
        awaitText("壁纸: 风景横图")
        // The wallpaper server's first recorded request is replayed to get the same image, and its
        // first pixel must match the background.
        val served = OkHttpClient().newCall(Request.Builder().url(wallpapers.server.takeRequest().requestUrl!!).build()).execute()
        assertEquals(ImageIO.read(served.body!!.byteStream()).getRGB(0, 0), backgroundColour())
        // loaded through FlowmixApplication's ImageLoader, whose disk cache this is
        assertTrue(File(app.cacheDir, "image_cache").list()!!.isNotEmpty())

        // a picture of the phone's, through the system picker
        val picture = File(app.cacheDir, "picture.png")
        // A 40×80 picture filled with 0x3366aa; the screen pixel reads back as 0xff3366aa, with
        // full alpha added.
        ImageIO.write(BufferedImage(40, 80, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 40) for (y in 0 until 80) setRGB(x, y, 0x3366aa) }, "png", picture)
        click("壁纸: 风景横图")
        pick("从本地选择图片", Uri.fromFile(picture))
        await { backgroundColour() == 0xff3366aa.toInt() }
    }

    /**
     * Waits for idle, draws the window's decor view into an ARGB bitmap and reads the pixel at x =
     * 1, half way down (a height of 800 reads row 400).
     */
    private fun backgroundColour(): Int {
        compose.waitForIdle()
        val root = activity.get().window.decorView
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }.getPixel(1, root.height / 2)
    }

    /**
     * Configs exported to a file, cleared, then imported from the same file, equal what was stored
     * before the export.
     */
    @Test
    fun exportThenClearThenImportRestoresTheConfigs() {
        activity = launchMain(app, compose)
        val wired = AudioDevice("WIRED_HEADPHONES", "有线耳机", AudioDeviceType.WIRED_HEADPHONES, false)
        runBlocking { configs.saveAutoEqConfig(wired, AutoEqData(AutoEqFrequencies.FREQUENCIES.map { EqBandConfig(it.toFloat(), -2f) }, "HD 600")) }
        // A snapshot of the stored configs, taken after the wired curve is saved and before the
        // export.
        val saved = configs.deviceConfigs.value
        val file = Uri.fromFile(File(app.cacheDir, "flowmix-configs.json"))
        pick("导出配置", file)
        awaitText("已导出设备配置")
        runBlocking { configs.clearAllConfigs() }
        pick("导入配置", file)
        awaitText("已导入设备配置")
        assertEquals(saved, configs.deviceConfigs.value)
    }

    /**
     * With the primary domains for FR and FlowAI also closed, the check reports the network
     * unusable, and four rows carry the all-domains-down text.
     */
    @Test
    fun withEveryDomainUnreachableTheHealthCheckSaysSo() {
        listOf(ApiType.FR_API, ApiType.FLOWAI_API).forEach { setDomain("base_url_", it, unreachable) }
        activity = launchMain(app, compose)
        click("检查网络")
        awaitText("网络不可用: 所有域名均不可达")
        assertEquals(4, compose.onAllNodesWithText("所有域名不可用", substring = true).fetchSemanticsNodes().size)
    }

    /**
     * A request that fails on a closed primary switches FR to its backup server; the status line
     * then shows that URL and the next request goes there.
     */
    @Test
    fun aRequestThatFailsOnThePrimarySwitchesToTheBackupThatAnswersAndTheNextGoesThere() {
        // Starts the app again with FR's primary closed; this app replaces the one from @Before,
        // and setDomain below writes to it.
        app = startApp(ApiType.FR_API to unreachable)
        setDomain("backup_url_", ApiType.FR_API, fr.baseUrl)
        activity = launchMain(app, compose)
        click("耳机数据库")
        await { ApiDomainManager.getInstance(app).isUsingBackup(ApiType.FR_API) }
        // The status line shows the URL without its trailing slash.
        awaitText("频响API: 可用 ${fr.baseUrl.removeSuffix("/")}")
        click("耳机数据库")
        awaitText("oratory1990: GRAS 43AG measurements")
    }

    /**
     * commit() writes before returning, so the domain is in place when the screen launches.
     */
    private fun setDomain(prefix: String, type: ApiType, url: String) =
        app.getSharedPreferences("api_domain_config", 0).edit().putString(prefix + type.name, url).commit()

    private fun awaitText(text: String) = await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Clicks [text] once it shows, and, with [after], once that shows too. */
    private fun click(text: String, after: String = text) {
        awaitText(after)
        awaitText(text)
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Clicks [button] and answers the system picker it opens with [uri]. */
    private fun pick(button: String, uri: Uri) {
        click(button)
        val shadow = shadowOf(activity.get())
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}
