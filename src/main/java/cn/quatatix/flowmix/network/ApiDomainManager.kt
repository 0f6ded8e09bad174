package cn.quatatix.flowmix.network

import android.content.Context
import android.content.SharedPreferences

/**
 * ApiDomainManager - 统一管理所有API类型的域名
 *
 * 功能：
 * 1. 根据ApiType返回当前使用的域名（主域名或备用域名）
 * 2. 管理每个API类型的状态（使用主域名/备用域名）
 * 3. 提供统一的域名切换接口
 * 4. 支持独立切换不同类型的API
 */
class ApiDomainManager private constructor(context: Context) {

    companion object {
        private const val TAG = "ApiDomainManager"
        private const val PREFS_NAME = "api_domain_config"

        // 各API类型的备用域名开关Key
        private const val KEY_FR_USE_BACKUP = "fr_use_backup"
        private const val KEY_FLOWSYNC_USE_BACKUP = "flowsync_use_backup"
        private const val KEY_FLOWAI_USE_BACKUP = "flowai_use_backup"
        private const val KEY_UPDATE_USE_BACKUP = "update_use_backup"
        private const val KEY_LOGTO_USE_BACKUP = "logto_use_backup"
        private const val KEY_MAGIC_USE_BACKUP = "magic_use_backup"

        // 各API类型的Base URL覆盖Key前缀（如 base_url_FLOWSYNC_API = http://127.0.0.1:8080/）
        private const val KEY_BASE_URL_PREFIX = "base_url_"
        // 备用域名的覆盖Key前缀（如 backup_url_FR_API），切换到备用域名后生效
        private const val KEY_BACKUP_URL_PREFIX = "backup_url_"


        @Volatile
        private var instance: ApiDomainManager? = null

        fun getInstance(context: Context): ApiDomainManager {
            return instance ?: synchronized(this) {
                // The application context is kept so the singleton does not hold on to an Activity
                // for the life of the process.
                instance ?: ApiDomainManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * API类型枚举
     *
     * 每个API类型包含：
     * - primaryDomain: 主域名
     * - backupDomain: 备用域名
     * - prefKey: SharedPreferences存储key
     * - apiName: 显示名称
     */
    enum class ApiType(
        val primaryDomain: String,
        val backupDomain: String,
        val prefKey: String,
        val apiName: String
    ) {
        // Every type has its own prefKey, so switching one API to backup leaves the others
        // unchanged; a new type needs a new, distinct key.
        FR_API(
            primaryDomain = "fr-api.primary.example",
            backupDomain = "fr-api.backup.example",
            prefKey = KEY_FR_USE_BACKUP,
            apiName = "频响API"
        ),
        FLOWSYNC_API(
            primaryDomain = "flowsync.primary.example",
            backupDomain = "flowsync.backup.example",
            prefKey = KEY_FLOWSYNC_USE_BACKUP,
            apiName = "云同步API"
        ),
        FLOWAI_API(
            primaryDomain = "flowai.primary.example",
            backupDomain = "flowai.backup.example",
            prefKey = KEY_FLOWAI_USE_BACKUP,
            apiName = "AI调音API"
        ),
        UPDATE_API(
            primaryDomain = "up.primary.example",
            backupDomain = "up.backup.example",
            prefKey = KEY_UPDATE_USE_BACKUP,
            apiName = "更新API"
        ),
        LOGTO_AUTH(
            primaryDomain = "auth.primary.example",
            backupDomain = "auth.backup.example",
            prefKey = KEY_LOGTO_USE_BACKUP,
            apiName = "认证服务"
        ),
        MAGIC_API(
            primaryDomain = "magic.primary.example",
            backupDomain = "magic.backup.example",
            prefKey = KEY_MAGIC_USE_BACKUP,
            apiName = "壁纸API"
        )
    }

    /**
     * 获取指定API类型当前使用的域名
     *
     * @param type API类型
     * @return 根据备用域名开关状态返回主域名或备用域名
     */
    fun getDomain(type: ApiType): String {
        // A missing key reads as false, so every API uses its primary domain until switched. The
        // choice is stored in preferences and survives restarts.
        return if (prefs.getBoolean(type.prefKey, false)) {
            type.backupDomain
        } else {
            type.primaryDomain
        }
    }

    /**
     * 获取指定API类型的完整Base URL（带https://前缀和/后缀）
     *
     * @param type API类型
     * @return 完整的base URL
     */
    fun getBaseUrl(type: ApiType): String {
        // A stored override (a server on this machine) of the domain in use wins over it.
        overrideUrl(type, isUsingBackup(type))?.let { return it }
        // Retrofit needs a base URL ending in "/"; relative paths such as "api/user/info" are
        // resolved against it.
        return "https://${getDomain(type)}/"
    }

    /**
     * 获取WebSocket URL
     *
     * @param type API类型（默认使用FLOWSYNC_API）
     * @return WebSocket URL（wss://前缀和/ws后缀）
     */
    fun getWebSocketUrl(type: ApiType = ApiType.FLOWSYNC_API): String {
        // With an override, the socket is the override's /ws over ws:// (or wss://).
        overrideUrl(type, isUsingBackup(type))?.let { return it.replaceFirst("http", "ws") + "ws" }
        // The socket uses the same domain choice as the HTTP API of that type, so switching
        // FLOWSYNC_API moves both together.
        return "wss://${getDomain(type)}/ws"
    }

    /**
     * 主域名或备用域名的URL（不带/后缀），健康检查用；设置了覆盖时为覆盖的URL
     */
    fun getDomainUrl(type: ApiType, backup: Boolean): String =
        overrideUrl(type, backup)?.removeSuffix("/") ?: "https://${if (backup) type.backupDomain else type.primaryDomain}"

    /**
     * The override of the type's primary (base_url_<ApiType>) or backup (backup_url_<ApiType>)
     * domain, null when none is set.
     */
    private fun overrideUrl(type: ApiType, backup: Boolean): String? =
        prefs.getString((if (backup) KEY_BACKUP_URL_PREFIX else KEY_BASE_URL_PREFIX) + type.name, null)

    /**
     * 检查指定API类型是否正在使用备用域名
     *
     * @param type API类型
     * @return true表示使用备用域名
     */
    fun isUsingBackup(type: ApiType): Boolean {
        return prefs.getBoolean(type.prefKey, false)
    }

    /**
     * 获取所有API的当前状态摘要
     *
     * @return Map<ApiType, Boolean> true表示使用备用域名
     */
    fun getAllApiStatus(): Map<ApiType, Boolean> {
        return ApiType.values().associateWith { isUsingBackup(it) }
    }

    /**
     * 切换指定API类型到备用域名
     *
     * @param type API类型
     */
    fun switchToBackup(type: ApiType) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so the next getDomain call already returns the new domain.
        prefs.edit().putBoolean(type.prefKey, true).apply()
    }

    /**
     * 切换指定API类型到主域名
     *
     * @param type API类型
     */
    fun switchToPrimary(type: ApiType) {
        prefs.edit().putBoolean(type.prefKey, false).apply()
    }

    /**
     * 重置所有API为主域名模式
     */
    fun resetAllToPrimary() {
        // A single editor commits all keys together, so no partial reset is visible to readers.
        prefs.edit().apply {
            ApiType.values().forEach { type ->
                putBoolean(type.prefKey, false)
            }
        }.apply()
    }

    /**
     * 打印当前配置（调试用）
     */
    fun logCurrentConfig() {
        // Values are read but produce no output
        ApiType.values().forEach { type ->
            getDomain(type)
            isUsingBackup(type)
            type.apiName
        }
    }
}
