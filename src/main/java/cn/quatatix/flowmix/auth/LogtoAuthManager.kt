/*
 * Wraps a LogtoClient, built once at construction with persistent storage, in suspend functions
 * and mirrors its state into StateFlows: login flag, user ID, current access token and a
 * token-ready flag. The client's callback APIs are bridged with suspendCoroutine. Sign-in and
 * sign-out run on the main dispatcher, while token and user-info calls run on IO. Profile fields
 * and the last fetched token are also written to a private SharedPreferences file, and
 * clearAuthInfo empties it. Token freshness is judged locally from the JWT exp claim, and
 * refreshToken puts forced refreshes behind a mutex with a five-second debounce.
 */
package cn.quatatix.flowmix.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import cn.quatatix.flowmix.network.ApiDomainManager
import cn.quatatix.flowmix.network.NetworkManager
import io.logto.sdk.android.LogtoClient
import io.logto.sdk.android.exception.LogtoException
import io.logto.sdk.android.type.LogtoConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Logto 身份认证管理器
 * 集成 logto-android SDK 进行用户认证
 * 基于 SDK 的自动 token 管理功能
 */
@SuppressLint("StaticFieldLeak")
class LogtoAuthManager private constructor(private val context: Context) {
    
    companion object {
        private const val TAG = "LogtoAuthManager"
        
        // SharedPreferences相关
        private const val PREFS_NAME = "flowmix_logto_auth"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_AVATAR = "user_avatar"
        private const val KEY_USER_CREATED_AT = "user_created_at"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EXPIRES_AT = "expires_at"
        
        // Logto配置 - 需要从实际的Logto App配置中获取
        private const val LOGTO_APP_ID = "YOUR_LOGTO_APP_ID" // 替换为实际的App ID
        private const val REDIRECT_URI = "cn.quatatix.flowmix://cn.quatatix.flowmix/callback" // 使用Android应用包名和路径
        /**
         * offline_access is the standard OpenID Connect scope that asks for a refresh token, which
         * forced token refreshes depend on.
         */
        private val SCOPES = listOf("openid", "profile", "offline_access") // OAuth范围
        
        @Volatile
        private var INSTANCE: LogtoAuthManager? = null
        
        /**
         * Passing applicationContext matters beyond leak avoidance, because createLogtoClient
         * casts the stored context to Application.
         */
        fun getInstance(context: Context): LogtoAuthManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LogtoAuthManager(context.applicationContext).also { INSTANCE = it }
            }
        }
        
        /**
         * 获取共享的域名管理器实例（从NetworkManager获取）
         */
        private fun getSharedDomainManager(): ApiDomainManager {
            return NetworkManager.getDomainManager()
        }
    }
    
    private val sharedPreferences: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    // 使用共享的域名管理器实例
    private val domainManager: ApiDomainManager by lazy {
        getSharedDomainManager()
    }
    
    // Logto客户端实例
    private lateinit var logtoClient: LogtoClient
    
    // 状态流
    private val _userID = MutableStateFlow<String?>(null)
    val userID: StateFlow<String?> = _userID.asStateFlow()
    
    // 登录状态流
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()
    
    // Token初始化状态流
    private val _isTokenReady = MutableStateFlow(false)
    val isTokenReady: StateFlow<Boolean> = _isTokenReady.asStateFlow()
    
    // 访问令牌状态流 - 统一管理token
    private val _accessToken = MutableStateFlow<String?>(null)
    val accessToken: StateFlow<String?> = _accessToken.asStateFlow()
    
    // Token刷新互斥锁，防止并发刷新
    private val refreshTokenMutex = Mutex()
    
    // 最后一次刷新时间，用于防重复刷新
    @Volatile
    private var lastRefreshTimestamp = 0L
    
    // 刷新防抖间隔（毫秒）
    private val REFRESH_DEBOUNCE_MS = 5000L
    
    /**
     * logtoClient must be assigned before checkAuthStatusSync, which calls isAuthenticated on it,
     * or the lateinit access would throw. The flows declared above are already initialized at this
     * point.
     */
    init {
        // 初始化Logto客户端
        logtoClient = createLogtoClient()
        // 初始化时同步检查认证状态
        checkAuthStatusSync()
    }
    
    /**
     * 创建Logto客户端
     */
    private fun createLogtoClient(): LogtoClient {
        val config = getLogtoConfig()
        
        // This cast only succeeds because getInstance passes the application context. Any other
        // Context type would throw ClassCastException.
        return LogtoClient(config, context as Application)
    }
    
    /**
     * 获取Logto配置
     */
    private fun getLogtoConfig(): LogtoConfig {
        return LogtoConfig(
            endpoint = getLogtoEndpoint(),
            appId = LOGTO_APP_ID,
            scopes = SCOPES,
            resources = listOf(getApiResource()),
            usingPersistStorage = true
        )
    }
    
    /**
     * 获取Logto服务端点
     */
    private fun getLogtoEndpoint(): String {
        // 从ApiDomainManager获取Logto认证域名
        return domainManager.getBaseUrl(ApiDomainManager.ApiType.LOGTO_AUTH)
    }
    
    /**
     * 获取API资源标识
     */
    fun getApiResource(): String {
        // 使用FlowSync API的主域名
        return "https://${ApiDomainManager.ApiType.FLOWSYNC_API.primaryDomain}"
    }
    
    /**
     * 检查认证状态（同步方法）
     */
    private fun checkAuthStatusSync() {
        try {
            // When authenticated, the token is left null and isTokenReady false. The user ID comes
            // from preferences and is null if fetchUserInfo never succeeded.
            val isAuthenticated = logtoClient.isAuthenticated()
            _isLoggedIn.value = isAuthenticated
            
            if (isAuthenticated) {
                // 从本地存储获取用户信息
                val userID = sharedPreferences.getString(KEY_USER_ID, null)
                _userID.value = userID
                // 注意：这里不自动获取token
            } else {
                // 用户未登录，也标记token准备完成
                _isTokenReady.value = true
            }
        } catch (e: Exception) {
            // 发生错误时也标记为准备完成，避免阻塞
            _isTokenReady.value = true
        }
    }
    
    /**
     * 清除认证信息
     */
    fun clearAuthInfo() {
        try {
            // apply writes to disk in the background, and the in-memory flows below are reset
            // right away, so readers of the flows see the logged-out state at once.
            sharedPreferences.edit()
                .remove(KEY_USER_ID)
                .remove(KEY_USER_NAME)
                .remove(KEY_USER_AVATAR)
                .remove(KEY_USER_CREATED_AT)
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .remove(KEY_EXPIRES_AT)
                .apply()
            
            _userID.value = null
            _accessToken.value = null
            _isLoggedIn.value = false
            _isTokenReady.value = true
        } catch (e: Exception) {
        }
    }
    
    /**
     * 执行Logto登录
     */
    suspend fun signIn(activity: Activity): LogtoLoginResult = withContext(Dispatchers.Main) {
        return@withContext try {
            
            suspendSignIn(activity)
            // The flag is set before the profile is fetched. fetchUserInfo turns any failure into
            // null, so sign-in still reports SignedIn even when no user ID was stored.
            _isLoggedIn.value = true
            
            // 登录成功，同步用户信息
            fetchUserInfo()
            
            
            LogtoLoginResult.SignedIn
        } catch (e: LogtoException) {
            LogtoLoginResult.Failed(e.message ?: "Logto登录失败")
        } catch (e: CancellationException) {
            // A cancelled caller is not a failed sign-in; the cancellation propagates.
            throw e
        } catch (e: Exception) {
            LogtoLoginResult.Failed("Logto登录过程中发生未知错误: ${e.message}")
        }
    }
    
    /**
     * 登出
     */
    suspend fun signOut() = withContext(Dispatchers.Main) {
        try {
            // On a LogtoException, local state is cleared and the exception is rethrown. Other
            // exception types propagate without clearAuthInfo running.
            suspendSignOut()
            clearAuthInfo()
        } catch (e: LogtoException) {
            // 即使登出失败，也要清理本地信息
            clearAuthInfo()
            throw e
        }
    }
    
    /**
     * 获取用户的可视化信息
     */
    suspend fun fetchUserInfo(): Int? = withContext(Dispatchers.IO) {
        try {
            suspendFetchUserInfo()
            // Success is reported as the fixed value 200. Any failure of the user-info request, or
            // of saving it, yields null.
            return@withContext 200
        } catch (e: Exception) {
            return@withContext null
        }
    }
    
    /**
     * 获取访问令牌
     * 基于 LogtoClient 的自动管理机制
     */
    suspend fun getAccessToken(forceRefresh: Boolean = false): String? = withContext(Dispatchers.IO) {
        // With no session, the token flow is cleared and readiness is set, so callers waiting on
        // isTokenReady are not left blocked.
        if (!isLoggedIn.value) {
            _accessToken.value = null
            _isTokenReady.value = true
            return@withContext null
        }
        
        try {
            // forceRefresh asks the client for a new token instead of the current one.
            val token = suspendGetAccessToken(forceRefresh)
            
            // 验证token有效性
            val validToken = if (token.isNullOrBlank()) {
                null
            } else {
                // For example, a token whose exp is 20 minutes away gives 20 < 30, so the result
                // is null and _accessToken is reset to null. This happens even though
                // suspendGetAccessToken already put the raw token into the flow and preferences. A
                // token with no exp claim, or one without three parts, is also treated as
                // expiring.
                val expiringSoon = isTokenExpiringSoon(token, 30)
                if (expiringSoon) {
                    null // token即将过期，返回null
                } else {
                    token
                }
            }
            
            // 更新token状态
            _accessToken.value = validToken
            lastRefreshTimestamp = System.currentTimeMillis()
            
            return@withContext validToken
        } catch (e: Exception) {
            _accessToken.value = null
            return@withContext null
        }
    }
    
    // 内部实现方法
    private suspend fun suspendSignIn(activity: Activity) {
        // The client callback resumes the continuation exactly once, with either Unit or the
        // exception, and signIn maps that exception to a Failed result.
        return suspendCoroutine { continuation ->
            logtoClient.signIn(activity, REDIRECT_URI) { exception ->
                if (exception != null) {
                    continuation.resumeWithException(exception)
                } else {
                    continuation.resume(Unit)
                }
            }
        }
    }
    
    private suspend fun suspendSignOut() {
        return suspendCoroutine { continuation ->
            logtoClient.signOutWithEmptyResult { exception ->
                if (exception != null) {
                    continuation.resumeWithException(exception)
                } else {
                    continuation.resume(Unit)
                }
            }
        }
    }
    
    private suspend fun suspendFetchUserInfo() {
        return suspendCoroutine { continuation ->
            logtoClient.fetchUserInfo { result ->
                result.fold(
                    onSuccess = { user ->
                        val userID = user.id
                        val name = user.name
                        val avatar = user.avatar
                        val createdAt = user.createdAt
                        
                        // 本地保存用户信息
                        sharedPreferences.edit()
                            .putString(KEY_USER_ID, userID)
                            .putString(KEY_USER_NAME, name)
                            .putString(KEY_USER_AVATAR, avatar)
                            .putLong(KEY_USER_CREATED_AT, createdAt ?: -1L)
                            .apply()
                        
                        _userID.value = userID
                        continuation.resume(Unit)
                    },
                    onFailure = { exception ->
                        continuation.resumeWithException(exception)
                    }
                )
            }
        }
    }
    
    private suspend fun suspendGetAccessToken(forceRefresh: Boolean): String? {
        return suspendCoroutine { continuation ->
            logtoClient.getAccessToken(forceRefresh) { token ->
                if (token != null) {
                    // Runs inside the client callback before validation. getAccessToken may then
                    // overwrite the flow with null if the token is near expiry.
                    sharedPreferences.edit()
                        .putString(KEY_ACCESS_TOKEN, token)
                        .apply()
                    
                    _accessToken.value = token
                    lastRefreshTimestamp = System.currentTimeMillis()
                }
                continuation.resume(token)
            }
        }
    }
    
    /**
     * 刷新访问令牌
     * 通过强制重新获取access token来实现刷新功能
     * @param force 是否强制刷新（忽略防重复机制）
     * @param minValidTime 服务器返回的token最小有效时间（分钟）
     */
    suspend fun refreshToken(force: Boolean = false, minValidTime: Int = 30): String? = withContext(Dispatchers.IO) {
        // For example, suppose the last refresh was 3 s ago and the cached token has 45 minutes
        // left with minValidTime 30. The cached token is returned without taking the lock. At 6 s,
        // or with force, the call goes on to a forced fetch.
        val currentTime = System.currentTimeMillis()
        
        // 防重复刷新机制：如果距离上次刷新时间不足5秒且当前token仍然有效，则返回现有token
        if (!force && (currentTime - lastRefreshTimestamp) < REFRESH_DEBOUNCE_MS) {
            val currentToken = _accessToken.value
            if (!currentToken.isNullOrBlank() && !isTokenExpiringSoon(currentToken, minValidTime)) {
                return@withContext currentToken
            }
        }
        
        return@withContext refreshTokenMutex.withLock {
            // Login is checked again under the lock, because a sign-out may have happened while
            // this call waited.
            if (!isLoggedIn.value) {
                return@withLock null
            }
            
            // 强制重新获取新的access token
            try {
                // Passing true forces a new token from the refresh token, unlike getAccessToken,
                // which by default passes false.
                val newToken = suspendCoroutine { continuation ->
                    logtoClient.getAccessToken(true) { token ->
                        if (token != null) {
                            // 本地保存新的访问令牌
                            sharedPreferences.edit()
                                .putString(KEY_ACCESS_TOKEN, token)
                                .apply()
                            
                            // 更新内存中的token状态
                            _accessToken.value = token
                            lastRefreshTimestamp = System.currentTimeMillis()
                        }
                        continuation.resume(token)
                    }
                }
                
                // Unlike getAccessToken, no expiry threshold is applied here, so a token with
                // little time left is still returned as is.
                return@withLock newToken
                
            } catch (e: Exception) {
                // 获取token失败时，清除本地状态
                _accessToken.value = null
                return@withLock null
            }
        }
    }
    
    /**
     * 检查当前token是否即将过期
     * @param minValidTimeMinutes 服务器返回的最小有效时间（分钟），默认30分钟
     * @return Boolean? - null表示没有token或无法解析，true表示即将过期，false表示还有效
     */
    fun isCurrentTokenExpiringSoon(minValidTimeMinutes: Int = 30): Boolean? {
        // Three-way result. It is null when there is no token or it cannot be decoded. For
        // example, 12 minutes left against 30 gives true.
        val currentToken = _accessToken.value ?: return null
        val remainingMinutes = getTokenRemainingMinutes(currentToken) ?: return null
        return remainingMinutes < minValidTimeMinutes
    }
    
    /**
     * 检查JWT token是否即将过期
     * @param token JWT token字符串
     * @param thresholdMinutes 服务器返回的最小有效时间（分钟），默认30分钟
     */
    private fun isTokenExpiringSoon(token: String, thresholdMinutes: Int = 30): Boolean {
        val remainingMinutes = getTokenRemainingMinutes(token)
        // A token that cannot be read counts as expiring here. isCurrentTokenExpiringSoon returns
        // null in that case instead.
        return remainingMinutes == null || remainingMinutes < thresholdMinutes
    }
    
    /**
     * 解析JWT token获取剩余有效时间（分钟）
     * @param token JWT token字符串
     */
    fun getTokenRemainingMinutes(token: String): Long? {
        return try {
            val parts = token.split(".")
            // A JWT has header, payload and signature separated by dots. Any other count is
            // rejected before decoding.
            if (parts.size != 3) return null
            
            // 解码payload部分
            val payload = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP))
            
            // 解析JSON获取exp字段
            val jsonObject = JSONObject(payload)
            // exp is the JWT expiry in seconds since the epoch. The default 0 marks it as missing.
            val exp = jsonObject.optLong("exp", 0)
            if (exp == 0L) return null
            
            // Long division truncates toward zero. For example, exp 1000 s ahead gives 16, exp 30
            // s past gives 0, and exp 90 s past gives -1.
            val currentTime = System.currentTimeMillis() / 1000
            (exp - currentTime) / 60 // 转换为分钟
        } catch (e: Exception) {
            null
        }
    }
    
    
    // 获取当前用户信息
    fun getCurrentUserID(): String? {
        // Set from preferences at startup, or by a successful fetchUserInfo. clearAuthInfo sets it
        // back to null.
        return _userID.value
    }
    
    fun getCurrentUserName(): String? {
        return sharedPreferences.getString(KEY_USER_NAME, null)
    }
    
    fun getCurrentUserAvatar(): String? {
        return sharedPreferences.getString(KEY_USER_AVATAR, null)
    }
    
    
    fun getUserCreatedAt(): Long? {
        val createdAt = sharedPreferences.getLong(KEY_USER_CREATED_AT, -1L)
        // A missing creation time is stored as -1, so any value of 0 or below reads as absent.
        return if (createdAt > 0) createdAt else null
    }
    
    /**
     * 更新访问令牌状态
     */
    fun updateAccessToken(token: String): Boolean {
        // Any JWT with a readable exp is accepted, even when the remaining minutes are negative.
        // The token only goes into the in-memory flow and is not written to preferences.
        return try {
            // 验证token格式
            if (token.isBlank()) {
                return false
            }
            
            // 尝试解析token以验证其有效性
            val remainingMinutes = getTokenRemainingMinutes(token)
            if (remainingMinutes == null) {
                return false
            }
            
            // 更新状态
            _accessToken.value = token
            lastRefreshTimestamp = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * 初始化Token状态
     * 在应用启动时调用，确保token状态正确
     */
    suspend fun initializeToken() {
        // The not-logged-in branch leaves isTokenReady as it is. A failure inside getAccessToken
        // is already turned into null there, so the flag is still set on the logged-in path.
        withContext(Dispatchers.IO) {
            try {
                // Either way the token state is settled afterwards, which is what isTokenReady
                // tells the cloud sync gate.
                if (isLoggedIn.value) {
                    // 用户已登录，获取当前token
                    getAccessToken()
                    _isTokenReady.value = true
                } else {
                    // 用户未登录，确保token状态为空
                    _accessToken.value = null
                }
            } catch (e: Exception) {
                _accessToken.value = null
            }
        }
    }
}
