// Stand-in for the FlowAI tuning service (FLOWAI_API), on okhttp's mockwebserver. See README
// "Stand-ins".
//
// POST api/autoeq with the wish text (`userWanna`): reads each clause of the wish for the part of
// the sound it names (bass, treble, vocals, in English or Chinese) and whether it asks for more or
// less of it, and answers a FlowAIResponse with one PEAK filter suggestion for each part named; usage is counted
// per FlowAI token. A wish that names none gets data.success false with a message.
// GET /health/liveness answers 200 (the app's domain health check).
package stubs.servers

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import stubs.servers.FlowSyncServer.Companion.json

class FlowAIServer(private val dailyLimit: Int = 20) : Dispatcher() {
    private class Part(val title: String, val words: List<String>, val frequency: Float, val q: Float)

    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val baseUrl: String get() = server.url("/").toString()
    private val usage = ConcurrentHashMap<String, Int>()
    private val parts = listOf(
        Part("Bass", listOf("bass", "低音", "低频"), 80f, 0.7f),
        Part("Vocals", listOf("vocal", "voice", "人声"), 2500f, 1.2f),
        Part("Treble", listOf("treble", "高音", "高频"), 8000f, 0.9f),
    )

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.requestUrl!!.encodedPath == "/health/liveness") return MockResponse()
        if (request.requestUrl!!.encodedPath != "/api/autoeq") return MockResponse().setResponseCode(404)
        val body = JsonParser.parseString(request.body.readUtf8()).asJsonObject
        val wish = body.get("userWanna")?.asString?.lowercase()
            ?: return json(400, JsonObject().apply { addProperty("success", false); addProperty("error", "userWanna is required") })
        val used = usage.merge(body.get("FlowAI_Token")?.asString ?: "", 1, Int::plus)!!
        if (used > dailyLimit) return json(429, JsonObject().apply { addProperty("success", false); addProperty("error", "Daily limit reached") })
        val asked = wish.split(Regex(",|，|;|、| and | but |但|和")).flatMap { clause ->
            val less = listOf("less", "reduce", "少", "减", "弱").any { it in clause }
            parts.filter { part -> part.words.any { it in clause } }.map { it to less }
        }.distinctBy { it.first }
        val suggestions = JsonArray()
        asked.forEachIndexed { i, (part, less) ->
            val gain = if (less) -3f else 3f
            suggestions.add(JsonObject().apply {
                addProperty("id", "s${i + 1}")
                addProperty("title", "${part.title} ${if (less) "-" else "+"}3 dB")
                add("peqParams", JsonObject().apply {
                    addProperty("type", "PEAK"); addProperty("frequency", part.frequency)
                    addProperty("gain", gain); addProperty("Q", part.q)
                    addProperty("level", "Primary"); addProperty("confidence", "高")
                })
                addProperty("processingMode", "cascaded")
                addProperty("explanation", "${if (less) "Cuts" else "Boosts"} around ${part.frequency.toInt()} Hz")
                addProperty("summary", "${part.title} ${if (less) "down" else "up"}")
            })
        }
        return json(200, JsonObject().apply {
            addProperty("success", true)
            addProperty("peq_enabled", suggestions.size() > 0)
            add("data", JsonObject().apply {
                addProperty("success", suggestions.size() > 0)
                addProperty("message", if (suggestions.size() > 0) "${suggestions.size()} suggestion(s)" else "No part of the sound was named")
                add("suggestions", suggestions)
                addProperty("format", "ai_peq")
            })
            add("usage", JsonObject().apply { addProperty("current", used); addProperty("limit", dailyLimit); addProperty("total_requests", usage.values.sum()) })
            addProperty("timestamp", java.time.Instant.now().toString())
        })
    }
}
