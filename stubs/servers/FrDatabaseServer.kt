// Stand-in for the headphone frequency-response database (FR_API), on okhttp's mockwebserver. See
// README "Stand-ins".
//
// Serves the small data set in fr-data.json beside this file (sources, their brands and headphones
// with measurements, target curves) under the paths FrequencyResponseApi calls: api/sources,
// .../brands, .../headphones, .../headphones/{name}, api/targets, api/targets/{name} and
// api/headphones (every headphone of every source). Answers are ApiResponse envelopes; unknown
// names are 404 with success false.
// GET /health/liveness answers 200 (the app's domain health check).
package stubs.servers

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import stubs.servers.FlowSyncServer.Companion.json

class FrDatabaseServer(dataSet: File = File("stubs/servers/fr-data.json")) : Dispatcher() {
    private val data = JsonParser.parseString(dataSet.readText()).asJsonObject
    private val sources = data.getAsJsonArray("sources").map { it.asJsonObject }
    private val targets = data.getAsJsonArray("targets").map { it.asJsonObject }

    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val baseUrl: String get() = server.url("/").toString()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.requestUrl!!.encodedPath == "/health/liveness") return MockResponse()
        val p = request.requestUrl!!.pathSegments
        if (p.size < 2 || p[0] != "api") return MockResponse().setResponseCode(404)
        val source = p.getOrNull(2)?.let { name -> sources.find { it.get("name").asString == name } }
        val brand = p.getOrNull(4)?.let { source?.getAsJsonObject("brands")?.getAsJsonArray(it) }
        val headphone = p.getOrNull(6)?.let { name -> brand?.find { it.asJsonObject.get("fileName").asString == name }?.asJsonObject }
        val target = p.getOrNull(2)?.let { name -> targets.find { it.get("fileName").asString == name } }
        return when {
            p == listOf("api", "sources") -> ok(array(sources.map { pick(it, "name", "displayName", "description") }))
            p.size == 4 && p[3] == "brands" && source != null ->
                ok(array(source.getAsJsonObject("brands").keySet().sorted().map { com.google.gson.JsonPrimitive(it) }), source, null)
            p.size == 6 && p[5] == "headphones" && brand != null ->
                ok(array(brand.map { pick(it.asJsonObject, "fileName", "originalName", "lastUpdated").apply { add("sourceName", source!!.get("name")) } }), source, p[4])
            p.size == 7 && headphone != null -> ok(JsonObject().apply {
                add("sourceName", source!!.get("name")); addProperty("brandName", p[4]); add("headphoneName", headphone.get("fileName"))
                add("lastUpdated", headphone.get("lastUpdated")); add("frequencyData", headphone.get("frequencyData"))
            }, source, p[4])
            p == listOf("api", "targets") -> ok(array(targets.map {
                pick(it, "fileName", "name", "lastUpdated").apply { addProperty("measurementCount", it.getAsJsonObject("frequencyData").size()); addProperty("source", "CLOUD") }
            }))
            p.size == 3 && p[1] == "targets" && target != null -> ok(pick(target, "name", "lastUpdated", "frequencyData"))
            p == listOf("api", "headphones") -> ok(array(sources.flatMap { s ->
                s.getAsJsonObject("brands").entrySet().flatMap { (brandName, list) ->
                    list.asJsonArray.map { h ->
                        pick(h.asJsonObject, "fileName", "originalName", "lastUpdated").apply {
                            addProperty("brandName", brandName); add("sourceName", s.get("name"))
                            add("sourceDisplayName", s.get("displayName")); add("sourceDescription", s.get("description"))
                        }
                    }
                }
            }))
            else -> json(404, JsonObject().apply { addProperty("success", false); add("data", null); addProperty("message", "Not found: ${p.joinToString("/")}") })
        }
    }

    private fun pick(from: JsonObject, vararg keys: String) = JsonObject().apply { keys.forEach { add(it, from.get(it)) } }

    private fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

    private fun ok(data: JsonElement, source: JsonObject? = null, brandName: String? = null) = json(200, JsonObject().apply {
        addProperty("success", true); add("data", data)
        if (data is JsonArray) addProperty("count", data.size())
        source?.let { add("sourceName", it.get("name")) }
        brandName?.let { addProperty("brandName", it) }
        addProperty("message", "ok")
    })
}
