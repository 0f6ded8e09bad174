/*
 * Runs WebSocketManagerRobust under Robolectric against a MockWebServer that answers 401 to any
 * token but "valid" and upgrades the rest to a socket that records each close it receives without
 * answering it. Each test starts the app anew with the FlowSync base URL pointed at this server.
 * One test reconnects and then completes the old socket's close late; the other refuses the
 * handshake, then switches networks.
 */
package cn.quatatix.flowmix.sync

import android.app.Application
import android.net.ConnectivityManager
import cn.quatatix.flowmix.data.ClientInfo
import cn.quatatix.flowmix.data.WebSocketState
import cn.quatatix.flowmix.network.ApiDomainManager.ApiType
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.test.TestScope
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The sync socket against a server that takes the token "valid" and answers a close only when the test says. */
@RunWith(RobolectricTestRunner::class)
class WebSocketManagerRobustTest {
    private val server = MockWebServer()
    /**
     * Sockets whose close the server has received; the client's close of each stays pending until
     * a test calls close on it.
     */
    private val closing = LinkedBlockingQueue<WebSocket>()
    private val info = ClientInfo(version = "1.0.0", deviceId = "phone-A")
    private lateinit var app: Application

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.requestUrl?.queryParameter("token") != "valid") MockResponse().setResponseCode(401)
                else MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        closing.add(webSocket)
                    }
                })
        }
        server.start()
        // Runs after server.start(), because server.url needs the bound port.
        app = startApp(ApiType.FLOWSYNC_API to server.url("/").toString())
    }

    @After
    fun stop() {
        server.shutdown()
    }

    /** Sync stopped and started again: the first socket's close, completing late, leaves the new connection alone. */
    @Test
    fun aClosedSocketsLateCloseKeepsTheNewConnection() {
        // Uses the real Main dispatcher, so the manager's coroutines run while await idles the
        // main looper.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        val socket = WebSocketManagerRobust(app, scope)
        socket.connect("valid", info)
        await { socket.connectionState.value == WebSocketState.AUTHENTICATED }
        socket.disconnect()
        // Waits up to 5 s for the server to see the first close; null there fails the test through
        // !!.
        val first = closing.poll(5, TimeUnit.SECONDS)!!
        socket.connect("valid", info)
        await { socket.connectionState.value == WebSocketState.AUTHENTICATED }
        // Completes the first socket's close only once the new connection is authenticated, so its
        // close callbacks arrive late.
        first.close(1000, null)
        // For 500 ms, checked every 20 ms, the state must stay AUTHENTICATED.
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) {
            assertEquals(WebSocketState.AUTHENTICATED, socket.connectionState.value)
            Thread.sleep(20)
        }
        scope.cancel()
    }

    /**
     * A token the server refuses at the handshake ends in ERROR without retries; when the phone
     * changes networks, the new one reported before the old is lost, the background check still
     * tries again.
     */
    @Test
    fun aRefusedTokenIsNotRetriedAndANetworkSwitchStillAllowsTheBackgroundCheck() {
        // Virtual time, so retry delays pass through advanceTimeBy without waiting.
        val scope = TestScope()
        val socket = WebSocketManagerRobust(app, scope)
        socket.connect("expired", info)
        scope.testScheduler.runCurrent()
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS))
        await { socket.connectionState.value == WebSocketState.ERROR }
        // A minute of virtual time must bring no second handshake.
        scope.testScheduler.advanceTimeBy(60_000)
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
        assertEquals(WebSocketState.ERROR, socket.connectionState.value)

        // single() also asserts that exactly one network callback was registered.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // Network 2 becomes available before network 1 is lost.
        callback.onAvailable(ShadowNetwork.newInstance(2))
        callback.onLost(ShadowNetwork.newInstance(1))
        // Two minutes of virtual time let the background check run; its request is asserted next.
        scope.testScheduler.advanceTimeBy(2 * 60_000L)
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS))
        scope.cancel()
    }
}
