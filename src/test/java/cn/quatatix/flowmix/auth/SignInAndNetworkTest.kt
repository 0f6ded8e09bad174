/*
 * Robolectric tests for Logto sign-in, the AuthManager login built on it, and NetworkManager's
 * Retrofit clients, with the FlowSync API served by a MockWebServer. setUp must run in order. It
 * points Dispatchers.Main at an unconfined dispatcher, clears the cached singletons, starts the
 * server and writes its URL into the domain preferences. Only then does it initialize
 * NetworkManager, so the FlowSync client is built against the mock server. The tests then check
 * the token's lifetime rules, the login result and the Bearer header on each FlowSync request.
 */
package cn.quatatix.flowmix.auth

import android.app.Activity
import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import cn.quatatix.flowmix.network.ApiDomainManager
import cn.quatatix.flowmix.network.NetworkManager
import io.logto.sdk.android.LogtoClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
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

@RunWith(RobolectricTestRunner::class)
class SignInAndNetworkTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val server = MockWebServer()

    @Before
    fun setUp() {
        // signIn/signOut switch to Dispatchers.Main, which the blocked test thread would never run
        Dispatchers.setMain(Dispatchers.Unconfined)
        // Restores the one-hour lifetime, because the first test changes it to 20 minutes and its
        // 58..60-minute check depends on a fresh hour.
        LogtoClient.tokenLifetimeSeconds = 3600L
        // Clearing these flags makes initialize below rebuild every client, instead of keeping one
        // built against an earlier test's server.
        NetworkManager.initialized = false
        NetworkManager.flowSyncApi = null
        // Reflection nulls each cached instance, so the next getInstance builds a fresh manager
        // with this test's context and network client.
        for ((owner, field) in listOf(LogtoAuthManager::class.java to "INSTANCE", AuthManager::class.java to "INSTANCE",
            ApiDomainManager::class.java to "instance")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        server.start()
        context.getSharedPreferences("api_domain_config", Context.MODE_PRIVATE).edit()
            .putString("base_url_FLOWSYNC_API", server.url("/").toString()).commit()
        NetworkManager.INSTANCE.initialize(context)
    }

    @After
    fun tearDown() {
        server.shutdown()
        // resetMain undoes setMain, so the unconfined Main dispatcher does not leak into other
        // test classes.
        Dispatchers.resetMain()
    }

    @Test
    fun signInIssuesTokenRefusesOneExpiringWithin30MinutesAndSignsOut() = runBlocking {
        val logto = LogtoAuthManager.getInstance(context)
        assertFalse(logto.isLoggedIn.value)
        assertNull(logto.getAccessToken())

        assertEquals(LogtoLoginResult.SignedIn, logto.signIn(activity))
        assertTrue(logto.isLoggedIn.value)
        assertNotNull(logto.getCurrentUserID())
        val token = logto.getAccessToken()!!
        // A lifetime of 3600 s gives 60 minutes left. The range allows the count to round down to
        // 59 or 58 once a little time has passed.
        assertTrue(logto.getTokenRemainingMinutes(token)!! in 58..60)
        assertEquals(false, logto.isCurrentTokenExpiringSoon())

        // 20 × 60 = 1200 s, or 20 minutes, which lies under the 30-minute line that the following
        // asserts check.
        LogtoClient.tokenLifetimeSeconds = 20 * 60L
        val shortLived = logto.refreshToken(force = true)!!
        assertTrue(logto.getTokenRemainingMinutes(shortLived)!! < 30)
        assertEquals(true, logto.isCurrentTokenExpiringSoon())
        // getAccessToken gives null for this 20-minute token, even though refreshToken returned it
        // just before.
        assertNull(logto.getAccessToken())

        logto.signOut()
        assertFalse(logto.isLoggedIn.value)
        assertNull(logto.getCurrentUserID())
        assertNull(logto.getCurrentUserName())
        // Once signed out, even a forced refresh yields no token.
        assertNull(logto.refreshToken(force = true))
    }

    @Test
    fun loginWithLogtoReturnsSuccessWithTheUsersId() = runBlocking {
        val auth = AuthManager.getInstance(context, NetworkManager.getFlowSyncApi())
        // The cast throws if the result is anything other than Success, so the test fails there.
        val result = auth.loginWithLogto(activity) as LoginResult.Success
        val userID = LogtoAuthManager.getInstance(context).getCurrentUserID()!!
        assertEquals(userID, result.authInfo.userID)
        assertTrue(result.authInfo.accessToken.isNotEmpty())
        assertEquals(result.authInfo, auth.authInfo.value)
        // Given this argument, the other login path must report Error and not Success.
        assertTrue(auth.login("12345") is LoginResult.Error)
    }

    @Test
    fun initializeBuildsAllClientsAndFlowSyncCallsCarryTheBearerTokenUnlogged() = runBlocking {
        val logged = mutableListOf<String>()
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        })
        assertNotNull(NetworkManager.frRetrofit)
        assertNotNull(NetworkManager.flowAIRetrofit)
        assertNotNull(NetworkManager.quatatixUpdateRetrofit)
        assertEquals(server.url("/"), NetworkManager.flowSyncRetrofit.baseUrl())

        LogtoAuthManager.getInstance(context).signIn(activity)
        val userID = LogtoAuthManager.getInstance(context).getCurrentUserID()
        server.enqueue(MockResponse().setBody("{\"success\": true, \"data\": {\"userID\": \"$userID\"}}"))
        val response = NetworkManager.getFlowSyncApi().getUserInfo()
        assertEquals(userID, response.body()!!.data!!.userID)

        val authorization = server.takeRequest().getHeader("Authorization")!!
        assertTrue(authorization.startsWith("Bearer "))
        // A JWT is header.payload.signature. The middle part is base64url, and its "sub" claim
        // must equal the current user ID.
        val payload = authorization.removePrefix("Bearer ").split(".")[1]
        assertEquals(userID, JSONObject(String(Base64.decode(payload, Base64.URL_SAFE))).getString("sub"))

        // a 401 is answered once with a freshly fetched token; signed out, nothing is retried
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setBody("{\"success\": true}"))
        assertTrue(NetworkManager.getFlowSyncApi().getUserInfo().isSuccessful)
        // The first takeRequest consumes the request that got 401, and the second is the retry,
        // which must again carry a Bearer token.
        server.takeRequest()
        assertTrue(server.takeRequest().getHeader("Authorization")!!.startsWith("Bearer "))
        LogtoAuthManager.getInstance(context).signOut()
        server.enqueue(MockResponse().setResponseCode(401))
        assertEquals(401, NetworkManager.getFlowSyncApi().getUserInfo().code())
        // Signed out, the request goes without an Authorization header and the 401 comes back as
        // is.
        assertNull(server.takeRequest().getHeader("Authorization"))
        // Four requests in all: the first call, the 401 and its retry, and the signed-out call.
        assertEquals(4, server.requestCount)
        assertTrue(logged.none { "Bearer" in it })
    }
}
