package cn.quatatix.flowmix.sync

import cn.quatatix.flowmix.data.QuickGetRequest
import cn.quatatix.flowmix.data.QuickShareEqBand
import cn.quatatix.flowmix.data.QuickShareIntensityConfig
import cn.quatatix.flowmix.data.QuickSharePeqConfig
import cn.quatatix.flowmix.data.QuickSharePeqFilter
import cn.quatatix.flowmix.data.QuickShareRawEqConfig
import cn.quatatix.flowmix.data.QuickShareRequest
import cn.quatatix.flowmix.data.UpdateCheckResponse
import cn.quatatix.flowmix.data.UpdateRequestBody
import cn.quatatix.flowmix.network.ApiDomainManager.ApiType
import cn.quatatix.flowmix.network.NetworkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.servers.FlowSyncServer
import stubs.servers.UpdateServer

@RunWith(RobolectricTestRunner::class)
class QuickShareAndUpdateTest {
    @Test
    fun quickShareThenQuickGetReturnsTheSameConfig() = runBlocking {
        val server = FlowSyncServer()
        startApp(ApiType.FLOWSYNC_API to server.baseUrl)
        val api = NetworkManager.getFlowSyncApi()
        val shared = QuickShareRequest(
            "HD 600 AutoEQ",
            QuickShareIntensityConfig("global", 0.8f, mapOf("bass" to 1.0f)),
            1_700_000_000_000L,
            QuickSharePeqConfig(listOf(QuickSharePeqFilter(1, 105f, 3.5f, 0.7f)), 0, 1_700_000_000_000L),
            QuickShareRawEqConfig(listOf(QuickShareEqBand(20f, -1.5f), QuickShareEqBand(1000f, 0f)), 1_700_000_000_000L),
        )
        val kaomoji = api.quickShare(shared).body()!!.kaomoji!!
        val got = api.quickGet(QuickGetRequest(kaomoji)).body()!!.data!!
        assertEquals(kaomoji, got.kaomoji)
        assertEquals(shared, QuickShareRequest(got.autoEqName, got.intensityConfig, got.timestamp, got.peqConfig, got.rawEqConfig))
        assertFalse(api.quickGet(QuickGetRequest(kaomoji + kaomoji)).isSuccessful)
        server.server.shutdown()
    }

    @Test
    fun updateCheckComparesVersions() = runBlocking {
        val server = UpdateServer(mapOf("flowmix" to UpdateServer.Release(3, "1.2.0", "Cloud sync fixes", 12_000_000L)))
        startApp(ApiType.UPDATE_API to server.baseUrl)
        val api = NetworkManager.getQuataTixUpdateApi()
        suspend fun check(code: Int, name: String): UpdateCheckResponse =
            api.checkUpdate("flowmix", UpdateRequestBody(code, name)).body()!!
        val older = check(2, "1.1.0")
        assertTrue(older.hasUpdate)
        assertEquals("1.2.0", older.versionName)
        assertFalse(check(3, "1.2.0").hasUpdate)
        server.server.shutdown()
    }
}
