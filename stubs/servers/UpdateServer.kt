// Stand-in for the update check service (UPDATE_API), on okhttp's mockwebserver. See README
// "Stand-ins".
//
// POST api/client/check-update/{appName} with the installed versionCode and versionName: answers
// hasUpdate, with the release's details, when the release it holds for that app has a higher
// versionCode than the one sent; otherwise hasUpdate false.
// GET /health/liveness answers 200 (the app's domain health check).
package stubs.servers

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import stubs.servers.FlowSyncServer.Companion.json

class UpdateServer(private val releases: Map<String, Release>) : Dispatcher() {
    data class Release(val versionCode: Int, val versionName: String, val changelog: String, val size: Long)

    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val baseUrl: String get() = server.url("/").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.requestUrl!!.encodedPath == "/health/liveness") return MockResponse()
        val path = request.requestUrl!!.pathSegments
        if (request.method != "POST" || path.dropLast(1) != listOf("api", "client", "check-update")) {
            return MockResponse().setResponseCode(404)
        }
        val release = releases[path.last()]
            ?: return json(404, JsonObject().apply { addProperty("hasUpdate", false); addProperty("message", "Unknown app ${path.last()}") })
        val installed = JsonParser.parseString(request.body.readUtf8()).asJsonObject.get("versionCode").asInt
        val answer = JsonObject().apply { addProperty("hasUpdate", release.versionCode > installed) }
        if (release.versionCode > installed) answer.apply {
            addProperty("versionCode", release.versionCode)
            addProperty("versionName", release.versionName)
            addProperty("changelog", release.changelog)
            addProperty("size", release.size)
            addProperty("downloadUrl", server.url("/download/${path.last()}-${release.versionName}.apk").toString())
            addProperty("message", "Version ${release.versionName} is available")
        } else {
            answer.addProperty("message", "Up to date")
        }
        return json(200, answer)
    }
}
