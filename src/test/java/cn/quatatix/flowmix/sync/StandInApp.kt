package cn.quatatix.flowmix.sync

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import cn.quatatix.flowmix.MainActivity
import cn.quatatix.flowmix.ui.OnboardingManager
import cn.quatatix.flowmix.ui.PermissionManager
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import androidx.lifecycle.ViewModelProvider
import cn.quatatix.flowmix.auth.AuthManager
import cn.quatatix.flowmix.auth.LogtoAuthManager
import cn.quatatix.flowmix.data.CloudDeviceConfigCollection
import cn.quatatix.flowmix.data.DeviceConfig
import cn.quatatix.flowmix.network.ApiDomainManager
import cn.quatatix.flowmix.network.NetworkManager
import cn.quatatix.flowmix.storage.DeviceConfigManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app's process state anew, as after a restart: the singletons are forgotten, the
 * base-URL setting points each given API at its stand-in, and NetworkManager is initialised.
 */
internal fun startApp(vararg baseUrls: Pair<ApiDomainManager.ApiType, String>): Application {
    val app = RuntimeEnvironment.getApplication()
    // Nulls each class's static instance field, matched by name ignoring case, so getInstance
    // builds a new object for this Application and these base URLs. A class with no such field
    // makes first() throw.
    listOf(ApiDomainManager::class.java, AuthManager::class.java, LogtoAuthManager::class.java, CloudSyncManager::class.java).forEach { c ->
        c.declaredFields.first { it.name.equals("instance", true) }.apply { isAccessible = true }.set(null, null)
    }
    DeviceConfigManager.instance = null
    // the ViewModel factory for AndroidViewModels keeps the Application it was first made with
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    NetworkManager.initialized = false
    // Mode 0 is Context.MODE_PRIVATE. Keys take the enum name: FLOWSYNC_API gives
    // "base_url_FLOWSYNC_API".
    val prefs = app.getSharedPreferences("api_domain_config", 0).edit()
    baseUrls.forEach { (type, url) -> prefs.putString("base_url_" + type.name, url) }
    // commit writes before it returns, so the URLs are stored before NetworkManager is initialised
    // below.
    prefs.commit()
    NetworkManager.INSTANCE.initialize(app)
    return app
}

/** The phone plays through its speaker, and onboarding was finished with the permissions granted. */
internal fun finishOnboarding(app: Application) {
    // A single output, the built-in speaker, whose device id launchMain waits for as
    // "BUILTIN_SPEAKER".
    shadowOf(app.getSystemService(AudioManager::class.java))
        .setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
    shadowOf(app).grantPermissions(*PermissionManager(app).requiredPermissions)
    // Written with commit so the flag is stored before MainActivity is launched.
    OnboardingManager(app).prefs.edit().putBoolean("onboarding_completed", true).commit()
}

/** Launches MainActivity and waits until the main screen shows the speaker's config. */
internal fun launchMain(app: Application, compose: ComposeTestRule): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().also {
        await { DeviceConfigManager.getInstance(app).currentDeviceId.value == "BUILTIN_SPEAKER" }
        compose.waitForIdle()
    }

/** Signs in through AuthManager as the app does and returns the user's id. */
internal fun signIn(app: Application, scope: CoroutineScope): String {
    val auth = AuthManager.getInstance(app, NetworkManager.getFlowSyncApi())
    scope.launch { auth.loginWithLogto(Activity()) }
    await { auth.authInfo.value != null }
    // !! throws if no user id comes back after sign-in.
    return auth.getCurrentUserID()!!
}

/** Runs the main looper until [done] holds, for at most 10 s. */
internal fun await(done: () -> Boolean) {
    // The limit is wall-clock time, not looper time. Each round moves the main looper 20 ms ahead
    // and then sleeps 20 ms, leaving other threads time to post their work, so there are about 500
    // rounds in all. A condition already true returns without idling, and a timeout throws
    // IllegalStateException.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/** Another device of the same user: a plain WebSocket client with its own token and device id. */
internal class SecondDevice(baseUrl: String, private val user: String) : WebSocketListener() {
    private val received = LinkedBlockingQueue<JsonObject>()
    private val token = listOf("""{"alg":"none"}""", """{"sub":"$user","exp":${System.currentTimeMillis() / 1000 + 3600}}""")
        .joinToString(".", postfix = ".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }
    val socket: WebSocket = OkHttpClient().newWebSocket(Request.Builder().url(baseUrl.replace("http", "ws") + "ws?token=$token").build(), this)

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Runs on OkHttp's reader thread, while next() takes from the queue on the test thread.
        received.add(JsonParser.parseString(text).asJsonObject)
    }

    /** Sends [config] as this device's newer collection and waits until the server has taken it. */
    fun syncToCloud(config: DeviceConfig) {
        // lastUpdated is one second ahead, so the collection counts as newer than one the app has
        // just synced. An older or equal one gets sync_failed instead.
        val collection = CloudDeviceConfigCollection(user, mapOf(config.deviceId to config), System.currentTimeMillis() + 1000)
        socket.send(JsonObject().apply {
            addProperty("type", "sync_to_cloud")
            add("data", NetworkManager.gson.toJsonTree(collection))
            // An id other than the app's; the server passes it on as sourceDeviceId in
            // config_updated.
            addProperty("deviceId", "phone-B")
        }.toString())
        // A sync_failed reply is skipped like any other type, so a refused sync ends in the await
        // timeout.
        next("sync_success")
    }

    /** The next message of [type], skipping others, while the app's main looper runs. */
    fun next(type: String): JsonObject {
        var found: JsonObject? = null
        // Messages of other types are taken off the queue and dropped, so a later next() cannot
        // see them.
        await { found = generateSequence { received.poll() }.firstOrNull { it.get("type").asString == type }; found != null }
        return found!!
    }
}
