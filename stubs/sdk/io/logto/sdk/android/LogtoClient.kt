// Stand-in for the Logto Android SDK (io.logto.sdk:android), which no registry here serves:
// only what LogtoAuthManager calls. See README "Stand-ins".
//
// A plain local sign-in: signIn opens no browser and asks no server; it starts a session for this
// install's user (a random id kept with the session) and issues JWT-shaped access tokens
// (header.payload.signature, base64url, alg "none", empty signature) whose payload holds sub, aud
// (the first configured resource), iat and exp. With usingPersistStorage the session survives a
// restart in the SharedPreferences file "logto_standin_session".
package io.logto.sdk.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Base64
import io.logto.sdk.android.exception.LogtoException
import io.logto.sdk.android.type.LogtoConfig
import org.json.JSONObject
import java.util.UUID

class LogtoClient(private val config: LogtoConfig, application: Application) {

    /** The profile fetchUserInfo hands back. */
    data class UserInfo(val id: String, val name: String?, val avatar: String?, val createdAt: Long?)

    companion object {
        /** How long an issued access token is valid, in seconds. */
        @JvmStatic
        var tokenLifetimeSeconds: Long = 3600L
    }

    private val prefs = application.getSharedPreferences("logto_standin_session", Context.MODE_PRIVATE)
    private var session: Map<String, Any?> =
        if (config.usingPersistStorage && prefs.getBoolean("signed_in", false)) {
            mapOf("sub" to prefs.getString("sub", null), "created_at" to prefs.getLong("created_at", 0L))
        } else {
            emptyMap()
        }
    private var accessToken: String? = if (session.isEmpty()) null else prefs.getString("access_token", null)

    fun isAuthenticated(): Boolean = session.isNotEmpty()

    fun signIn(context: Activity, redirectUri: String, completion: (LogtoException?) -> Unit) {
        val sub = prefs.getString("sub", null) ?: "user_" + UUID.randomUUID().toString().replace("-", "")
        val createdAt = prefs.getLong("created_at", 0L).takeIf { it > 0 } ?: System.currentTimeMillis()
        session = mapOf("sub" to sub, "created_at" to createdAt)
        prefs.edit().putString("sub", sub).putLong("created_at", createdAt)
            .putBoolean("signed_in", config.usingPersistStorage).apply()
        issueToken()
        completion(null)
    }

    fun signOutWithEmptyResult(completion: (LogtoException?) -> Unit) {
        session = emptyMap()
        accessToken = null
        prefs.edit().remove("signed_in").remove("access_token").apply()
        completion(null)
    }

    fun fetchUserInfo(completion: (Result<UserInfo>) -> Unit) {
        val sub = session["sub"] as String?
        if (sub == null) {
            completion(Result.failure(LogtoException("not authenticated")))
            return
        }
        completion(Result.success(UserInfo(sub, sub, null, session["created_at"] as Long?)))
    }

    /** The current token while it is valid; a new one when forced or expired; null when signed out. */
    fun getAccessToken(forceRefresh: Boolean, completion: (String?) -> Unit) {
        if (session.isEmpty()) {
            completion(null)
            return
        }
        val current = accessToken
        val valid = current != null && expiresAt(current) > System.currentTimeMillis() / 1000
        completion(if (valid && !forceRefresh) current else issueToken())
    }

    private fun issueToken(): String {
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("sub", session["sub"])
            .put("aud", config.resources.firstOrNull() ?: config.appId)
            .put("iat", now)
            .put("exp", now + tokenLifetimeSeconds)
        val token = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(payload.toString()) + "."
        accessToken = token
        if (config.usingPersistStorage) prefs.edit().putString("access_token", token).apply()
        return token
    }

    private fun expiresAt(token: String): Long =
        JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE))).optLong("exp", 0L)

    private fun encode(text: String): String =
        Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
