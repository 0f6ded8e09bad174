/*
 * Holds the app-wide HTTP stack: one OkHttpClient, Retrofit instance and lazily created API proxy
 * for each of four backends (frequency response, FlowSync, FlowAI, update check). All four share
 * one connection pool, logging interceptor and Gson. initialize(context) must run first: it
 * creates the domain manager and the JwtAuthenticator, builds the clients, then calls initRetrofit
 * to bind each client to its base URL. Until then the get…Api accessors throw
 * IllegalStateException. The frequency-response client authenticates through FrTokenInterceptor,
 * while the other three use JwtAuthenticator both to attach tokens and to answer 401 responses.
 */
package cn.quatatix.flowmix.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import cn.quatatix.flowmix.auth.LogtoAuthManager;
import cn.quatatix.flowmix.data.EqBandConfigDeserializer;
import cn.quatatix.flowmix.data.EqBandConfigSerializer;
import cn.quatatix.flowmix.data.PeqFilterConfigDeserializer;
import cn.quatatix.flowmix.data.PeqFilterConfigSerializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import okhttp3.ConnectionPool;
import cn.quatatix.flowmix.data.EqBandConfig;
import retrofit2.converter.gson.GsonConverterFactory;
import okhttp3.logging.HttpLoggingInterceptor;
import okhttp3.logging.HttpLoggingInterceptor.Level;
import cn.quatatix.flowmix.data.PeqFilterConfig;
import retrofit2.Retrofit;

/**
 * 网络管理器,用于全局管理Retrofit和OkHttpClient实例
 * 实现内存缓存,避免重复创建
 */
public final class NetworkManager {

    // 域名配置管理器
    public static ApiDomainManager domainManager;
    /**
     * One instance serves the FlowSync, FlowAI and update clients, so all three draw tokens from
     * the same LogtoAuthManager.
     */
    public static JwtAuthenticator authenticator;

    // 单例缓存的HTTP客户端
    public static OkHttpClient frOkHttpClient;
    public static OkHttpClient flowSyncOkHttpClient;  // FlowSync 专用客户端（初始化后创建，带 authenticator）
    public static OkHttpClient flowAIOkHttpClient;   // FlowAI 专用客户端
    public static OkHttpClient quatatixUpdateOkHttpClient;  // 更新检测专用客户端（带 authenticator）

    // 单例缓存的Retrofit实例
    public static Retrofit frRetrofit;
    public static Retrofit flowSyncRetrofit;  // FlowSync 专用 Retrofit
    public static Retrofit flowAIRetrofit;   // FlowAI 专用 Retrofit
    public static Retrofit quatatixUpdateRetrofit;  // 更新检测专用 Retrofit

    // 单例缓存的Api接口
    public static FrequencyResponseApi frApi;
    /**
     * The getters create these proxies on first access and initRetrofit resets them to null, so a
     * getter called after a domain switch builds its proxy on the new Retrofit instance.
     */
    public static FlowSyncApi flowSyncApi;
    public static FlowAIApi flowAIApi;
    public static QuataTixUpdateApi quatatixUpdateApi;  // 更新检测 API

    // 初始化标志
    public static boolean initialized;

    /**
     * initialize is a synchronized instance method and so locks on this object; the static
     * initRetrofit and the getters take no lock.
     */
    public static final NetworkManager INSTANCE = new NetworkManager();

    // 日志拦截器
    public static final HttpLoggingInterceptor loggingInterceptor;

    // 认证拦截器
    public static final FrTokenInterceptor authInterceptor;

    // 共享连接池配置
    public static final ConnectionPool connectionPool;

    // Gson 配置
    public static final Gson gson;

    static {
        // Nothing is logged: requests carry the user's token in headers, bodies and the socket URL.
        // The Authorization header stays hidden even if the level is raised.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(Level.NONE);
        logging.redactHeader("Authorization");
        loggingInterceptor = logging;

        FrTokenInterceptor tokenInterceptor = new FrTokenInterceptor();
        tokenInterceptor.authMethod = FrTokenInterceptor.AuthMethod.AUTHORIZATION_BEARER;
        authInterceptor = tokenInterceptor;

        // Keeps at most 4 idle connections, each closed after 1 minute unused. Because all four
        // clients share the pool, connections to the same host can be reused across clients.
        ConnectionPool pool = new ConnectionPool(4, 1L, TimeUnit.MINUTES);
        connectionPool = pool;

        // Lenient parsing accepts slightly malformed JSON, and serializeNulls writes null fields
        // as JSON null instead of leaving them out. EqBandConfig and PeqFilterConfig each get a
        // serializer and a deserializer in separate calls, one for each direction.
        gson = new GsonBuilder()
            .setLenient()
            .serializeNulls()
            .registerTypeAdapter(EqBandConfig.class, new EqBandConfigSerializer())
            .registerTypeAdapter(EqBandConfig.class, new EqBandConfigDeserializer())
            .registerTypeAdapter(PeqFilterConfig.class, new PeqFilterConfigSerializer())
            .registerTypeAdapter(PeqFilterConfig.class, new PeqFilterConfigDeserializer())
            .create();
    }

    /**
     * A second call returns at once, so the context passed to any later call is ignored.
     */
    public final synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }

        // 初始化
        domainManager = ApiDomainManager.Companion.getInstance(context);
        LogtoAuthManager logtoAuthManager = LogtoAuthManager.Companion.getInstance(context);

        // 初始化认证器
        authenticator = new JwtAuthenticator(logtoAuthManager);

        // All timeouts below are in seconds.
        TimeUnit unit = TimeUnit.SECONDS;

        // FR API
        OkHttpClient.Builder frBuilder = new OkHttpClient.Builder();
        frBuilder.connectionPool(connectionPool);
        // Interceptors run in the order added, so the logging interceptor sees the Authorization
        // header set here, redacted. This client sets no authenticator, so a 401 goes back to the
        // caller without a refresh attempt.
        frBuilder.addInterceptor(authInterceptor);
        frBuilder.addInterceptor(loggingInterceptor);
        frBuilder.connectTimeout(8L, unit);
        frBuilder.readTimeout(12L, unit);
        frBuilder.writeTimeout(8L, unit);
        frBuilder.followRedirects(true);
        frBuilder.followSslRedirects(true);
        frOkHttpClient = frBuilder.build();

        OkHttpClient.Builder flowSyncBuilder = new OkHttpClient.Builder();
        flowSyncBuilder.connectionPool(connectionPool);
        // The same object is registered twice. As an application interceptor it adds the current
        // token to requests that lack one. As the authenticator, OkHttp calls it only on a 401 to
        // refresh the token and retry.
        flowSyncBuilder.addInterceptor(authenticator).authenticator(authenticator);
        flowSyncBuilder.addInterceptor(loggingInterceptor);
        // FlowSync allows 15 s to connect or write and 30 s between reads. FlowAI doubles each of
        // these, and the update client reuses the FlowSync values.
        flowSyncBuilder.connectTimeout(15L, unit);
        flowSyncBuilder.readTimeout(30L, unit);
        flowSyncBuilder.writeTimeout(15L, unit);
        flowSyncBuilder.followRedirects(true);
        flowSyncBuilder.followSslRedirects(true);
        flowSyncOkHttpClient = flowSyncBuilder.build();

        // FlowAI client: long timeout for AI processing
        OkHttpClient.Builder flowAIBuilder = new OkHttpClient.Builder();
        flowAIBuilder.connectionPool(connectionPool);
        flowAIBuilder.addInterceptor(authenticator).authenticator(authenticator);
        flowAIBuilder.addInterceptor(loggingInterceptor);
        flowAIBuilder.connectTimeout(30L, unit);
        flowAIBuilder.readTimeout(60L, unit);
        flowAIBuilder.writeTimeout(30L, unit);
        flowAIBuilder.followRedirects(true);
        flowAIBuilder.followSslRedirects(true);
        flowAIOkHttpClient = flowAIBuilder.build();

        // QuataTix Update client: check for software updates
        OkHttpClient.Builder quatatixUpdateBuilder = new OkHttpClient.Builder();
        quatatixUpdateBuilder.connectionPool(connectionPool);
        quatatixUpdateBuilder.addInterceptor(authenticator).authenticator(authenticator);
        quatatixUpdateBuilder.addInterceptor(loggingInterceptor);
        quatatixUpdateBuilder.connectTimeout(15L, unit);
        quatatixUpdateBuilder.readTimeout(30L, unit);
        quatatixUpdateBuilder.writeTimeout(15L, unit);
        quatatixUpdateBuilder.followRedirects(true);
        quatatixUpdateBuilder.followSslRedirects(true);
        quatatixUpdateOkHttpClient = quatatixUpdateBuilder.build();

        // Must come after the client builds, because initRetrofit reads the FlowSync, FlowAI and
        // update client fields instead of building its own.
        initRetrofit();

        // Set only after every step above has succeeded; if any step throws, the flag stays false
        // and the next call repeats the whole setup.
        initialized = true;
    }

    /**
     * 初始化Retrofit实例
     */
    public static void initRetrofit() {
        // domainManager is dereferenced directly, so calling this before initialize() throws a
        // NullPointerException.
        // Called again after a domain switch: the API proxies of the old instances are dropped.
        frApi = null;
        flowSyncApi = null;
        flowAIApi = null;
        quatatixUpdateApi = null;
        // Unlike the other three, this uses getFrOkHttpClient(), which falls back to a freshly
        // built client while the field is null. Retrofit rejects a base URL without a trailing
        // slash and resolves relative paths such as api/sources against it.
        frRetrofit = new Retrofit.Builder()
            .baseUrl(domainManager.getBaseUrl(ApiDomainManager.ApiType.FR_API))
            .client(getFrOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();

        // Each instance gets its own GsonConverterFactory over the shared gson, so the custom
        // adapters apply to every backend.
        flowSyncRetrofit = new Retrofit.Builder()
            .baseUrl(domainManager.getBaseUrl(ApiDomainManager.ApiType.FLOWSYNC_API))
            .client(flowSyncOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();

        flowAIRetrofit = new Retrofit.Builder()
            .baseUrl(domainManager.getBaseUrl(ApiDomainManager.ApiType.FLOWAI_API))
            .client(flowAIOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();

        quatatixUpdateRetrofit = new Retrofit.Builder()
            .baseUrl(domainManager.getBaseUrl(ApiDomainManager.ApiType.UPDATE_API))
            .client(quatatixUpdateOkHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build();
    }

    /**
     * Throws instead of returning null until initialize has set the domain manager.
     */
    public static ApiDomainManager getDomainManager() {
        ApiDomainManager manager = domainManager;
        if (manager != null) {
            return manager;
        }
        throw new IllegalStateException("NetworkManager\u672a\u521d\u59cb\u5316,\u8bf7\u5148\u8c03\u7528initialize(context)");
    }

    /**
     * 获取FR API的HTTP客户端
     */
    public static OkHttpClient getFrOkHttpClient() {
        // Returns the cached client once initialize has run. Before that, each call builds and
        // returns a new client with the same settings on the shared pool, without storing it.
        OkHttpClient client = frOkHttpClient;
        if (client != null) {
            return client;
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectionPool(connectionPool);
        builder.addInterceptor(authInterceptor);
        builder.addInterceptor(loggingInterceptor);
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(8L, unit);
        builder.readTimeout(12L, unit);
        builder.writeTimeout(8L, unit);
        builder.followRedirects(true);
        builder.followSslRedirects(true);
        return builder.build();
    }

    public static FlowSyncApi getFlowSyncApi() {
        Retrofit retrofit = flowSyncRetrofit;
        if (retrofit != null) {
            // Created once per Retrofit instance; after initRetrofit resets the field, the next
            // call builds a proxy for the new base URL. The other getters below follow the same
            // pattern.
            if (flowSyncApi == null) {
                flowSyncApi = retrofit.create(FlowSyncApi.class);
            }
            return flowSyncApi;
        }
        throw new IllegalStateException("NetworkManager\u672a\u521d\u59cb\u5316,\u8bf7\u5148\u8c03\u7528initialize(context)");
    }

    public static FrequencyResponseApi getFrApi() {
        Retrofit retrofit = frRetrofit;
        if (retrofit != null) {
            if (frApi == null) {
                frApi = retrofit.create(FrequencyResponseApi.class);
            }
            return frApi;
        }
        throw new IllegalStateException("NetworkManager\u672a\u521d\u59cb\u5316,\u8bf7\u5148\u8c03\u7528initialize(context)");
    }

    public static FlowAIApi getFlowAIApi() {
        Retrofit retrofit = flowAIRetrofit;
        if (retrofit != null) {
            if (flowAIApi == null) {
                flowAIApi = retrofit.create(FlowAIApi.class);
            }
            return flowAIApi;
        }
        throw new IllegalStateException("NetworkManager\u672a\u521d\u59cb\u5316,\u8bf7\u5148\u8c03\u7528initialize(context)");
    }

    public static QuataTixUpdateApi getQuataTixUpdateApi() {
        Retrofit retrofit = quatatixUpdateRetrofit;
        if (retrofit != null) {
            if (quatatixUpdateApi == null) {
                quatatixUpdateApi = retrofit.create(QuataTixUpdateApi.class);
            }
            return quatatixUpdateApi;
        }
        throw new IllegalStateException("NetworkManager\u672a\u521d\u59cb\u5316,\u8bf7\u5148\u8c03\u7528initialize(context)");
    }

    /**
     * 检查网络连接是否可用
     */
    public static boolean isNetworkAvailable(Context context) {
        // Any exception raised while querying the system service is swallowed and reported as no
        // network.
        try {
            // The instanceof test also covers a null service, which then falls through to false.
            Object service = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager connectivityManager =
                service instanceof ConnectivityManager ? (ConnectivityManager) service : null;
            if (connectivityManager != null) {
                // getActiveNetwork returns null when there is no default network, which also
                // yields false.
                Network network = connectivityManager.getActiveNetwork();
                if (network != null) {
                    NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                    if (capabilities != null) {
                        // Only the transport is checked, not internet capability or validation, so
                        // a Wi-Fi network without internet access still counts as available; any
                        // other transport returns false.
                        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Reached when the manager, the active network or its capabilities is null, or after a
        // caught exception.
        return false;
    }
}
