// The host's part of tools/start (README "Start"): plays Android for the app under Robolectric. It
// starts the stand-in servers, points the app at them through the base-URL setting, launches
// MainActivity, and writes what the screen shows to target/screen.png and target/screen.txt. With
// -Dflowmix.start=main it plays the user who grants the permissions and finishes onboarding.
// Not a test: its name keeps it out of `mvn test`; tools/start runs it by name.
package cn.quatatix.flowmix

import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import cn.quatatix.flowmix.network.ApiDomainManager.ApiType
import cn.quatatix.flowmix.sync.startApp
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.AudioDeviceInfoBuilder
import stubs.servers.FlowAIServer
import stubs.servers.FlowSyncServer
import stubs.servers.FrDatabaseServer
import stubs.servers.UpdateServer
import stubs.servers.WallpaperServer

/**
 * NATIVE graphics mode makes root.draw below paint real pixels into screen.png. The qualifiers fix
 * a 400 by 1000 dp screen at xhdpi, so each run gives the same size.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val flowSync = FlowSyncServer()
        // The shown UpdateServer reports hasUpdate whenever the installed versionCode sent is
        // below 2.
        val update = UpdateServer(mapOf("flowmix" to UpdateServer.Release(2, "1.1.0", "Stand-in release", 12_000_000L)))
        // The base URLs are set before MainActivity launches.
        val app: Application = startApp(
            ApiType.FLOWSYNC_API to flowSync.baseUrl,
            ApiType.UPDATE_API to update.baseUrl,
            ApiType.FR_API to FrDatabaseServer().baseUrl,
            ApiType.FLOWAI_API to FlowAIServer().baseUrl,
            ApiType.MAGIC_API to WallpaperServer().baseUrl,
        )
        // The phone plays through its built-in speaker.
        shadowOf(app.getSystemService(AudioManager::class.java))
            .setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // Lets the first composition settle, so the clicks and the snapshot see the laid-out
        // screen.
        compose.waitForIdle()
        if (System.getProperty("flowmix.start") == "main") {
            compose.onNodeWithText("授予权限").performClick()
            // Robolectric shows no system dialog. The run grants what was last requested and
            // delivers the result to the activity itself. If the click requested nothing, request
            // is null and the run fails here.
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(
                    request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
                )
            }
            compose.onNodeWithText("开始使用").performClick()
            // Waits up to 10 seconds for a text starting with 输出设备, then throws.
            compose.waitUntil(10_000) { texts(compose.onRoot().fetchSemanticsNode()).any { it.startsWith("输出设备") } }
            compose.waitForIdle()
        }
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target").mkdirs()
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The unmerged tree lists each node's own text, rather than texts merged into their
        // parent.
        File("target/screen.txt").writeText(texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n", postfix = "\n"))
    }

    /** The texts of the node and its children, in the order they are laid out. */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }) +
            node.children.flatMap { texts(it) }
}
