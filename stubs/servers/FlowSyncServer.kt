// Stand-in for the FlowSync service (FLOWSYNC_API), on okhttp's mockwebserver. See README "Stand-ins".
//
// REST: api/user/info (the caller's token claims), api/qks (stores a shared config under a new
// kaomoji code), api/qks/get (looks a code up). WebSocket /ws speaking the message types of the
// app's data/ package: a socket is authenticated by the token in its URL (?token=) or by an "auth"
// message; each user's device config collection is kept; get_cloud_config answers it; sync_to_cloud
// stores a newer collection (sync_success) or refuses an older one (sync_failed "not newer") and
// sends each changed config as config_updated to the user's other sockets; ping/pong; refresh_token.
// A test can drop every open socket (dropConnections).
// The user is the JWT payload's `sub`; signatures are not checked (the Logto stand-in signs none).
// GET /health/liveness answers 200 (the app's domain health check).
package stubs.servers

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class FlowSyncServer : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val baseUrl: String get() = server.url("/").toString()

    /** Each user's config collection as last synced (`userID`, `configs`, `lastUpdated`). */
    val collections = ConcurrentHashMap<String, JsonObject>()
    private val shares = ConcurrentHashMap<String, JsonObject>()
    private val sockets = ConcurrentHashMap<WebSocket, String>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ") ?: request.requestUrl?.queryParameter("token")
        val claims = token?.let { claimsOf(it) }
        val body = request.body.readUtf8().let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it).asJsonObject }
        return when (request.requestUrl?.encodedPath) {
            "/health/liveness" -> MockResponse()
            "/ws" -> if (token != null && claims == null) MockResponse().setResponseCode(401)
                     else MockResponse().withWebSocketUpgrade(Socket(claims))
            "/api/user/info" -> if (claims == null) json(401, result(false, null, "UNAUTHORIZED")) else {
                val sub = claims.get("sub").asString
                json(200, result(true, JsonObject().apply {
                    addProperty("userID", sub); addProperty("name", sub)
                    listOf("sub", "aud", "exp", "iat").forEach { add(it, claims.get(it)) }
                    addProperty("iss", baseUrl)
                }, null))
            }
            "/api/qks" -> {
                val code = kaomojiFor(body)
                shares[code] = body.deepCopy().apply {
                    addProperty("kaomoji", code)
                    addProperty("createdAt", java.time.Instant.now().toString())
                    add("metadata", JsonObject().apply { addProperty("version", "1"); addProperty("source", claims?.get("sub")?.asString ?: "anonymous") })
                }
                json(200, JsonObject().apply { addProperty("success", true); addProperty("kaomoji", code); addProperty("message", "shared") })
            }
            "/api/qks/get" -> shares[body.get("kuid")?.asString]?.let { json(200, result(true, it, null)) }
                ?: json(404, result(false, null, "NOT_FOUND"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** A code not yet taken, two faces chosen from the shared content's hash. */
    private fun kaomojiFor(body: JsonObject): String {
        var n = (body.toString().hashCode().toLong() and 0xffffffffL)
        while (true) {
            val code = FACES[(n % FACES.size).toInt()] + FACES[((n / FACES.size) % FACES.size).toInt()]
            if (shares[code] == null || shares[code]!!.get("timestamp") == body.get("timestamp")) return code
            n++
        }
    }

    private inner class Socket(private var claims: JsonObject?) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            claims?.let { authenticated(webSocket, it) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JsonParser.parseString(text).asJsonObject
            val type = msg.get("type")?.asString
            if (type == "ping") return send(webSocket, "pong")
            if (type == "auth") {
                claims = claimsOf(msg.get("authToken").asString)
                claims?.let { authenticated(webSocket, it) } ?: send(webSocket, "auth_failed", "error" to "INVALID_TOKEN", "message" to "Token invalid")
                return
            }
            val user = sockets[webSocket] ?: return send(webSocket, "error", "error" to "WS_001", "message" to "Token missing or invalid")
            if (type != "refresh_token" && expiresIn(claims!!) <= 0) {
                return send(webSocket, "error", "error" to "WS_001", "message" to "Token expired")
            }
            when (type) {
                "get_cloud_config" -> send(webSocket, "cloud_config", "data" to (collections[user] ?: emptyCollection(user)))
                "sync_to_cloud" -> sync(webSocket, user, msg.getAsJsonObject("data"), msg.get("deviceId").asString)
                "refresh_token" -> {
                    val newClaims = claimsOf(msg.get("newToken").asString)
                    if (newClaims?.get("sub")?.asString == user && expiresIn(newClaims) > 0) {
                        claims = newClaims
                        send(webSocket, "token_refresh_success", "message" to "Token refreshed", "userID" to user)
                    } else {
                        send(webSocket, "error", "error" to "WS_001", "message" to "Token invalid or expired")
                    }
                }
                else -> send(webSocket, "error", "error" to "WS_002", "message" to "Unknown message type $type")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }

    private fun authenticated(webSocket: WebSocket, claims: JsonObject) {
        val user = claims.get("sub").asString
        sockets[webSocket] = user
        // An expired token still connects, in grace mode, so the client can send a fresh one.
        val expiresIn = expiresIn(claims)
        send(webSocket, "connection_established", "authenticated" to true, "userID" to user,
            "tokenExpired" to (expiresIn <= 0), "graceMode" to (expiresIn <= 0), "expiresIn" to expiresIn)
    }

    private fun expiresIn(claims: JsonObject) = claims.get("exp").asLong - System.currentTimeMillis() / 1000

    /** Keeps a newer collection and tells the user's other sockets about each config that changed. */
    @Synchronized
    private fun sync(webSocket: WebSocket, user: String, data: JsonObject, deviceId: String) {
        val stored = collections[user]
        if (stored != null && data.get("lastUpdated").asLong <= stored.get("lastUpdated").asLong) {
            return send(webSocket, "sync_failed", "message" to "Config is not newer than the cloud copy")
        }
        data.addProperty("userID", user)
        collections[user] = data
        send(webSocket, "sync_success", "syncedAt" to System.currentTimeMillis(), "message" to "Synced")
        val old = stored?.getAsJsonObject("configs") ?: JsonObject()
        for ((audioDeviceId, config) in data.getAsJsonObject("configs").entrySet()) {
            if (old.get(audioDeviceId) == config) continue
            val update = JsonObject().apply {
                addProperty("sourceDeviceId", deviceId); addProperty("audioDeviceId", audioDeviceId); add("config", config)
            }
            sockets.filter { it.value == user && it.key != webSocket }.keys.forEach { send(it, "config_updated", "data" to update) }
        }
    }

    /** Closes every open socket from the server's side (normal closure). */
    fun dropConnections() {
        sockets.keys.forEach { it.close(1000, "closed by the server") }
    }

    private fun emptyCollection(user: String) = JsonObject().apply {
        addProperty("userID", user); add("configs", JsonObject()); addProperty("lastUpdated", 0L)
    }

    companion object {
        private val FACES = listOf("(＾▽＾)", "(・ω・)", "(｀・ω・´)", "ʕ•ᴥ•ʔ", "(◕‿◕)", "(¬‿¬)", "(ಠ_ಠ)", "(╯°□°)", "(=^･ω･^=)", "(っ˘ω˘ς)")

        /** The JWT payload, or null when the token is not JWT-shaped. */
        fun claimsOf(token: String): JsonObject? = try {
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(token.split(".")[1]))).asJsonObject
                .takeIf { it.has("sub") && it.has("exp") }
        } catch (e: Exception) {
            null
        }

        fun send(webSocket: WebSocket, type: String, vararg fields: Pair<String, Any>) {
            val msg = JsonObject().apply { addProperty("type", type) }
            for ((k, v) in fields) when (v) {
                is JsonObject -> msg.add(k, v)
                is Number -> msg.addProperty(k, v)
                is Boolean -> msg.addProperty(k, v)
                else -> msg.addProperty(k, v.toString())
            }
            webSocket.send(msg.toString())
        }

        fun result(success: Boolean, data: JsonObject?, error: String?) = JsonObject().apply {
            addProperty("success", success); add("data", data); addProperty("error", error); addProperty("message", error ?: "ok")
        }

        fun json(code: Int, body: JsonObject): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
    }
}
