/*
 * Acts as the app-wide auth entry point on top of the LogtoAuthManager singleton. Login state is
 * read straight from that manager's flow. The AuthInfo flow here is filled at construction when a
 * session already exists and again on each successful Logto sign-in, and logout clears it. Token
 * and user-ID queries go to LogtoAuthManager, so the stored AuthInfo is only a snapshot and does
 * not change when the token is fetched or refreshed later.
 */
package cn.quatatix.flowmix.auth

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import cn.quatatix.flowmix.data.AuthInfo
import cn.quatatix.flowmix.network.FlowSyncApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 统一的认证管理器
 * 直接使用LogtoAuthManager进行认证
 */
@SuppressLint("StaticFieldLeak")
class AuthManager private constructor(
    private val context: Context,
    private val flowSyncApi: FlowSyncApi
) {
    companion object {
        private const val TAG = "AuthManager"
        
        @Volatile
        private var INSTANCE: AuthManager? = null
        
        /**
         * Double-checked locking over the volatile INSTANCE. Only the first call's arguments are
         * used, and later calls get that instance whatever they pass. The application context is
         * kept so that no Activity is held by the static field.
         */
        fun getInstance(context: Context, flowSyncApi: FlowSyncApi): AuthManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AuthManager(context.applicationContext, flowSyncApi).also { INSTANCE = it }
            }
        }
    }
    
    /**
     * Property initializers run in declaration order before init, so this field and _authInfo
     * already exist when syncAuthState runs.
     */
    private val logtoAuthManager = LogtoAuthManager.getInstance(context)
    
    // 登录状态
    private val _authInfo = MutableStateFlow<AuthInfo?>(null)
    val authInfo: StateFlow<AuthInfo?> = _authInfo.asStateFlow()
    
    /**
     * This is the same flow object, not a copy, so sign-in and sign-out in LogtoAuthManager show
     * up here directly.
     */
    val isLoggedIn: StateFlow<Boolean> = logtoAuthManager.isLoggedIn
    
    init {
        // 同步认证状态
        syncAuthState()
    }
    
    /**
     * A Logto session kept from an earlier run counts as logged in, so its auth info is restored
     * in the same form loginWithLogto stores; the token itself is fetched later.
     */
    private fun syncAuthState() {
        if (logtoAuthManager.isLoggedIn.value) {
            // At startup LogtoAuthManager has not fetched a token yet, so accessToken is usually
            // null here and is stored as "". 3600000 ms is 60 minutes from now.
            _authInfo.value = AuthInfo(
                accessToken = logtoAuthManager.accessToken.value ?: "",
                refreshToken = null,
                userID = logtoAuthManager.getCurrentUserID() ?: "",
                expiresAt = System.currentTimeMillis() + 3600000L
            )
        }
    }
    
    /**
     * 自动登录检查
     */
    suspend fun autoLogin(): Boolean = withContext(Dispatchers.IO) {
        // 已登录时确认能取得有效Token
        if (!logtoAuthManager.isLoggedIn.value) {
            return@withContext false
        }
        // LogtoAuthManager.getAccessToken returns null for a blank token, for one with under 30
        // minutes left, and on any error, so a logged-in session can still give false here.
        return@withContext logtoAuthManager.getAccessToken() != null
    }
    
    /**
     * 获取当前认证Token
     */
    suspend fun getCurrentAuthToken(): String? {
        return logtoAuthManager.getAccessToken()
    }
    
    /**
     * 获取当前用户ID
     */
    fun getCurrentUserID(): String? {
        return logtoAuthManager.getCurrentUserID()
    }
    
    /**
     * 获取当前ID（兼容性方法）
     */
    fun getCurrentQQ(): String? {
        return logtoAuthManager.getCurrentUserID()
    }
    
    /**
     * 登录（使用LoginResult类型）
     */
    suspend fun login(qq: String): LoginResult = withContext(Dispatchers.IO) {
        // 实际登录通过loginWithLogto进行
        return@withContext LoginResult.Error("请使用Logto登录功能")
    }
    
    /**
     * 使用LogtoClient进行登录
     */
    suspend fun loginWithLogto(activity: Activity): LoginResult {
        return try {
            // signIn runs on the main dispatcher, and the getAccessToken call below moves to IO on
            // its own.
            when (val result = logtoAuthManager.signIn(activity)) {
                is LogtoLoginResult.SignedIn -> {
                    // 转换为标准AuthInfo格式
                    val authInfo = AuthInfo(
                        accessToken = logtoAuthManager.getAccessToken() ?: "",
                        refreshToken = null,
                        userID = logtoAuthManager.getCurrentUserID() ?: "",
                        expiresAt = System.currentTimeMillis() + 3600000L, // 1小时后过期
                        createdAt = System.currentTimeMillis()
                    )
                    
                    // 更新本地状态
                    _authInfo.value = authInfo
                    
                    LoginResult.Success(authInfo)
                }
                is LogtoLoginResult.Failed -> {
                    LoginResult.Error(result.message)
                }
            }
        } catch (e: Exception) {
            // 重新抛出CancellationException以保持协程取消的正常行为
            if (e is kotlinx.coroutines.CancellationException) {
                throw e
            }
            LoginResult.Error("Logto登录过程中发生错误: ${e.message}")
        }
    }
    
    /**
     * 登出
     */
    suspend fun logout() = withContext(Dispatchers.IO) {
        logtoAuthManager.signOut()
        // This only runs after signOut returns normally. A LogtoException from signOut leaves
        // logout before this line.
        _authInfo.value = null
    }
}
