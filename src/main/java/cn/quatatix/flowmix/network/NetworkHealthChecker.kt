/*
 * Probes API base URLs for liveness and keeps the domain manager pointed at whichever of each
 * API's primary or backup domain answers. checkNetworkAndApis calls checkAllApis, which runs
 * checkApiHealth for each API type concurrently on Dispatchers.IO. Each of those calls pings the
 * primary liveness URL and then the backup. It asks ApiDomainManager to switch when the answering
 * domain changes, and stores a timestamped reachability entry. areAllDomainsUnreachable reads that
 * shared ConcurrentHashMap without any network I/O, so it can only return true after recent checks
 * have recorded failures for every listed type.
 */
package cn.quatatix.flowmix.network

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * 网络和API健康检查器
 *
 * 职责:
 * 1. 检查所有API域名是否可达
 * 2. 自动在主域名和备用域名之间切换
 * 3. 提供 areAllDomainsUnreachable() 快速判断
 *
 * 所有 API 检查都在 Dispatchers.IO 中执行
 */
class NetworkHealthChecker(
    private val context: Context
) {

    companion object {
        private const val TAG = "NetworkHealthChecker"
        /**
         * Applied separately to connect, read and write on healthCheckClient, which also has
         * connection retry turned off, so a dead domain fails after a single attempt.
         */
        private const val HEALTH_CHECK_TIMEOUT = 5000L  // 健康检查超时
        /**
         * Appended directly to the domain URL returned by ApiDomainManager to form each probe
         * address.
         */
        private const val LIVENESS_ENDPOINT = "/health/liveness"
    }

    /**
     * API域名可达性缓存
     * 存储每个域名的最后一次检查结果
     */
    data class ApiReachability(
        val isReachable: Boolean,
        val timestamp: Long
    ) {
        // 缓存有效期: 30 秒
        fun isValid(): Boolean {
            // An entry counts for 30000 ms: with timestamp 1000000, a check at 1029999 is still
            // valid, but at 1030000 it has expired.
            return System.currentTimeMillis() - timestamp < 30000
        }
    }

    /**
     * API健康检查结果
     */
    data class HealthCheckResult(
        val apiType: ApiDomainManager.ApiType,
        val isHealthy: Boolean,
        val responseTime: Long,
        val currentDomain: String,          // 当前检查的域名（主/备）
        val switchedToBackup: Boolean,      // 是否切换了域名
        val error: String? = null
    )

    /**
     * checkApiHealth reads isUsingBackup from this manager and calls switchToPrimary or
     * switchToBackup on it, so a health check changes which domain the rest of the client uses.
     */
    private val domainManager = ApiDomainManager.getInstance(context)

    // 健康检查客户端 - 短超时
    private val healthCheckClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(HEALTH_CHECK_TIMEOUT, TimeUnit.MILLISECONDS)
        .readTimeout(HEALTH_CHECK_TIMEOUT, TimeUnit.MILLISECONDS)
        .writeTimeout(HEALTH_CHECK_TIMEOUT, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()

    // API可达性缓存（checkAllApis 并发写入）
    private val apiReachabilityCache = ConcurrentHashMap<ApiDomainManager.ApiType, ApiReachability>()

    private val cacheValidityDuration = 30000L

    /**
     * 检查公网 API 是否可达
     * 使用百度公网地址检测网络连通性
     */
    private suspend fun pingPublicApi(): Boolean {
        return try {
            val request = Request.Builder()
                .url("https://baidu.com") // 使用公网地址
                .head()
                .build()
            val response = healthCheckClient.newCall(request).execute()
            response.close()
            response.isSuccessful
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检查 URL 是否可达
     */
    private suspend fun pingUrl(url: String): Boolean = withContext(Dispatchers.IO) {
        // Any exception, including IOException from a timeout, DNS failure or refused connection,
        // is turned into false, so callers only see reachable or not.
        try {
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            val response = healthCheckClient.newCall(request).execute()
            // The status is read before close so the body and connection are released either way;
            // isSuccessful is true only for 2xx codes, so a redirect or 404 counts as unreachable.
            val successful = response.isSuccessful
            response.close()
            successful
        } catch (e: IOException) {
            false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 检查所有API域名是否都不可达
     * 使用缓存以加快判断速度
     *
     * @return true: 所有域名都不可达; false: 至少有一个域名可达
     */
    fun areAllDomainsUnreachable(): Boolean {
        // Only reads the cache and does no network work; one missing, expired or reachable entry
        // among these four types makes the answer false.
        val apiTypes = listOf(
            ApiDomainManager.ApiType.FR_API,
            ApiDomainManager.ApiType.FLOWSYNC_API,
            ApiDomainManager.ApiType.FLOWAI_API,
            ApiDomainManager.ApiType.UPDATE_API
        )

        // 检查每个域名的缓存状态
        for (apiType in apiTypes) {
            val cache = apiReachabilityCache[apiType]
            // After checkAllApis(checkAuth = false) only FR_API gets an entry, so unless the other
            // three were checked within 30 s this returns false.
            if (cache == null || cache.isReachable || !cache.isValid()) {
                // 没有缓存、缓存已过期或域名可达时，返回false
                return false
            }
        }
        return true
    }

    /**
     * 检查所有API（默认检查鉴权接口）
     * 并发检查 FrApi + FlowSync + FlowAi + UpdateApi
     *
     * @param checkAuth 是否检查鉴权接口
     * @return 所有API的健康状态
     */
    suspend fun checkAllApis(checkAuth: Boolean = true): List<HealthCheckResult> = withContext(Dispatchers.IO) {
        val apiTypes = if (checkAuth) {
            listOf(
                ApiDomainManager.ApiType.FR_API,
                ApiDomainManager.ApiType.FLOWSYNC_API,
                ApiDomainManager.ApiType.FLOWAI_API,
                ApiDomainManager.ApiType.UPDATE_API
            )
        } else {
            // Leaves the cache entries for the other three types untouched.
            listOf(ApiDomainManager.ApiType.FR_API) // 仅检查 FrApi
        }

        // 并发检查所有API
        val deferredResults = apiTypes.map { apiType ->
            async {
                // Each async child runs in the withContext scope, so the probes for different API
                // types overlap instead of running one after another.
                checkApiHealth(apiType)
            }
        }
        // Awaiting in list order keeps the results aligned with apiTypes, whatever order the
        // probes finish in.
        deferredResults.map { it.await() }
    }

    /**
     * 检查单个API的健康状态
     * 流程:
     * 1. 检查主域名可达性
     * 2. 主域名不可达时尝试备用域名
     * 3. 记录结果并缓存
     */
    suspend fun checkApiHealth(
        apiType: ApiDomainManager.ApiType
    ): HealthCheckResult = withContext(Dispatchers.IO) {
        // Taken before both probes, so when the primary fails and the backup succeeds,
        // responseTime covers both: about 5000 ms lost to a primary timeout plus 200 ms for the
        // backup gives about 5200.
        val startTime = System.currentTimeMillis()
        // Read once before probing; it decides whether success on the primary means switching
        // back, and which fallback branch runs.
        val isBackup = domainManager.isUsingBackup(apiType)

        try {
            // 第一步：检查主域名
            val currentDomain = domainManager.getDomainUrl(apiType, backup = false)
            // The primary is always probed first, even when the manager is currently on the
            // backup, so a recovered primary is picked up again.
            val currentHealthCheck = pingUrl("$currentDomain$LIVENESS_ENDPOINT")

            if (currentHealthCheck) {
                val responseTime = System.currentTimeMillis() - startTime

                // 如果之前用的是备用域名，现在恢复主域名
                var switched = false
                // Here switched means the manager moved back to the primary, and that value is
                // reported in the switchedToBackup field.
                if (isBackup) {
                    domainManager.switchToPrimary(apiType)
                    switched = true
                }

                // 缓存结果
                apiReachabilityCache[apiType] = ApiReachability(
                    isReachable = true,
                    timestamp = System.currentTimeMillis()
                )

                return@withContext HealthCheckResult(
                    apiType = apiType,
                    isHealthy = true,
                    responseTime = responseTime,
                    currentDomain = currentDomain,
                    switchedToBackup = switched,
                    error = null
                )
            }

            // 第二步：尝试备用域名（如果不是已经在用备用的话）
            if (!isBackup) {
                // Reached only when the primary failed and the manager was on the primary, so a
                // working backup causes a switch.
                val backupDomain = domainManager.getDomainUrl(apiType, backup = true)
                val backupHealthCheck = pingUrl("$backupDomain$LIVENESS_ENDPOINT")

                if (backupHealthCheck) {
                    // The switch happens before the result is built, so later requests use the
                    // backup even if the caller ignores the result.
                    domainManager.switchToBackup(apiType)
                    val responseTime = System.currentTimeMillis() - startTime

                    apiReachabilityCache[apiType] = ApiReachability(
                        isReachable = true,
                        timestamp = System.currentTimeMillis()
                    )

                    return@withContext HealthCheckResult(
                        apiType = apiType,
                        isHealthy = true,
                        responseTime = responseTime,
                        currentDomain = backupDomain,
                        switchedToBackup = true,
                        error = null
                    )
                }
            } else {
                // 检查备用域名
                val backupDomain = domainManager.getDomainUrl(apiType, backup = true)

                // 现在检查备用域名在不在
                val backupHealthCheck = pingUrl("$backupDomain$LIVENESS_ENDPOINT")

                // The manager is already on the backup, so success only refreshes the cache and
                // reports switchedToBackup as false.
                if (backupHealthCheck) {
                    val responseTime = System.currentTimeMillis() - startTime

                    apiReachabilityCache[apiType] = ApiReachability(
                        isReachable = true,
                        timestamp = System.currentTimeMillis()
                    )

                    return@withContext HealthCheckResult(
                        apiType = apiType,
                        isHealthy = true,
                        responseTime = responseTime,
                        currentDomain = backupDomain,
                        switchedToBackup = false,
                        error = null
                    )
                }
            }

            // 所有域名都不可达
            val responseTime = System.currentTimeMillis() - startTime

            // Recording failure with a fresh timestamp is what lets areAllDomainsUnreachable
            // return true for this type during the next 30 s.
            apiReachabilityCache[apiType] = ApiReachability(
                isReachable = false,
                timestamp = System.currentTimeMillis()
            )

            return@withContext HealthCheckResult(
                apiType = apiType,
                isHealthy = false,
                responseTime = responseTime,
                currentDomain = currentDomain,
                switchedToBackup = false,
                error = "所有域名不可用"
            )

        } catch (e: Exception) {
            val responseTime = System.currentTimeMillis() - startTime

            // An unexpected exception is cached as unreachable just like a failed probe, and its
            // message becomes the result's error text.
            apiReachabilityCache[apiType] = ApiReachability(
                isReachable = false,
                timestamp = System.currentTimeMillis()
            )

            return@withContext HealthCheckResult(
                apiType = apiType,
                isHealthy = false,
                responseTime = responseTime,
                currentDomain = domainManager.getDomainUrl(apiType, backup = false),
                switchedToBackup = false,
                error = e.message
            )
        }
    }

    /**
     * 执行完整的网络检查
     *
     * @param checkAuth 是否检查鉴权 API
     * @return 网络是否可用，以及各 API 的检查结果
     */
    suspend fun checkNetworkAndApis(checkAuth: Boolean = true): Pair<Boolean, List<HealthCheckResult>> =
        withContext(Dispatchers.IO) {
            val results = checkAllApis(checkAuth)
            // The network counts as usable when at least one API type is healthy; the list is
            // never empty because apiTypes has at least FR_API.
            Pair(
                results.any { it.isHealthy },
                results
            )
        }
}
