package cn.quatatix.flowmix;

import android.app.Application;
import android.os.StatFs;
import android.os.SystemClock;

import cn.quatatix.flowmix.network.NetworkManager;
import cn.quatatix.flowmix.service.FlowmixToggleManager;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import unnamed.BuildersKt;
import unnamed.CacheFactory;
import unnamed.CoroutineContextKt;
import unnamed.CoroutineDispatcher;
import unnamed.CoroutineScope;
import unnamed.CoroutineScopeKt;
import unnamed.Dispatchers;
import unnamed.DiskCache;
import unnamed.ExifOrientationPolicy;
import unnamed.FileDiskCache;
import unnamed.FileExtensionsKt;
import unnamed.FileSystem;
import unnamed.FileSystemCompanion;
import unnamed.FlowSyncStartupBlock;
import unnamed.FlowmixCompanion;
import unnamed.IODispatchers;
import unnamed.ImageLoader;
import unnamed.ImageLoaderBuilder;
import unnamed.ImageOptions;
import unnamed.Job;
import unnamed.LazyValue;
import unnamed.MainDispatchers;
import unnamed.MathKt;
import unnamed.MemoryCache;
import unnamed.MemoryCacheBuilder;
import unnamed.MergedLambda;
import unnamed.OkHttpClientBuilder;
import unnamed.Path;
import unnamed.PathUtils;
import unnamed.RequestDispatcher;
import unnamed.SupervisorKt;
import unnamed.TileStateRestoreBlock;
import unnamed.TimeUtils;

/**
 * Flowmix 应用主类
 * 
 * 负责初始化全局资源和状态
 */
public final class FlowmixApplication extends Application {
    public static final int $stable = 8;
    private static final String TAG = "FlowmixApplication";
    public static final FlowmixCompanion Companion = new FlowmixCompanion();
    /**
     * Captured once when the class is initialized, using elapsedRealtime, so later startup timings
     * are unaffected by wall-clock changes.
     */
    public static final long appStartTime = SystemClock.elapsedRealtime();
    private final CoroutineScope applicationScope;

    public FlowmixApplication() {
        Job supervisorJob = SupervisorKt.SupervisorJob();
        CoroutineDispatcher defaultDispatcher = Dispatchers.Default;
        // The supervisor job keeps one failed child from cancelling the other startup block.
        // Launched work runs on the main dispatcher.
        applicationScope = CoroutineScopeKt.CoroutineScope(CoroutineContextKt.plus(supervisorJob, MainDispatchers.dispatcher));
    }

    public static DiskCache createDiskCache(FlowmixApplication application) {
        return newImageLoader$lambda$1(application);
    }

    public static OkHttpClient createHttpClient() {
        return newImageLoader$lambda$2();
    }

    public static MemoryCache createMemoryCache(FlowmixApplication application) {
        return newImageLoader$lambda$0(application);
    }

    /**
     * 创建内存缓存 (25% 可用内存)
     */
    private static final MemoryCache newImageLoader$lambda$0(FlowmixApplication application) {
        MemoryCacheBuilder builder = new MemoryCacheBuilder(application);
        builder.maxSizePercent = 0.25;
        return builder.build();
    }

    /**
     * 创建磁盘缓存 (100MB)
     */
    private static final DiskCache newImageLoader$lambda$1(FlowmixApplication application) {
        FileSystem fileSystem = FileSystemCompanion.SYSTEM;
        CoroutineDispatcher defaultDispatcher = Dispatchers.Default;
        IODispatchers ioDispatcher = IODispatchers.INSTANCE;
        // The disk cache lives under the app cache directory, which Android may clear when storage
        // runs low.
        File cacheDir = FileExtensionsKt.resolveCacheSubdir(application.getCacheDir());
        String separator = Path.DIRECTORY_SEPARATOR;
        Path directory = PathUtils.toPath(cacheDir);
        long maxSize;
        // 磁盘占比为 0，因此始终使用固定大小
        if (0.0 > 0.0) {
            maxSize = 10485760L;
            try {
                File directoryFile = directory.toFile();
                directoryFile.mkdir();
                String absolutePath = directoryFile.getAbsolutePath();
                StatFs stats = new StatFs(absolutePath);
                maxSize = MathKt.coerceIn((long) (0.0 * stats.getBlockCountLong() * stats.getBlockSizeLong()), 10485760L, 262144000L);
            } catch (Exception e) {}
        } else {
            maxSize = 104857600L;
        }
        return new FileDiskCache(maxSize, fileSystem, directory, ioDispatcher);
    }

    /**
     * 创建 OkHttpClient
     * 专门用于 Coil 图片加载，配置请求调度和超时
     */
    private static final OkHttpClient newImageLoader$lambda$2() {
        RequestDispatcher dispatcher = new RequestDispatcher();
        dispatcher.configureMaxRequests();
        dispatcher.configureMaxRequestsPerHost();
        OkHttpClientBuilder builder = new OkHttpClientBuilder();
        builder.dispatcher = dispatcher;
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(8L, unit);
        // Read and write timeouts are stored in milliseconds. For example, 12 seconds becomes
        // 12000.
        builder.readTimeout = TimeUtils.toMillis(12L, unit);
        builder.writeTimeout = TimeUtils.toMillis(8L, unit);
        builder.retryOnConnectionFailure = true;
        builder.followRedirects = true;
        return new OkHttpClient(builder);
    }

    /**
     * 在进程终止时重置 Tile 状态
     */
    private final void resetTileStateOnProcessTermination() {
        // The persisted flag is cleared first, so the disabled state survives even when the toggle
        // manager is not initialized. apply() writes asynchronously.
        try {
            getSharedPreferences("flowmix_tile_prefs", 0).edit().putBoolean("flowmix_enabled", false).apply();
            FlowmixToggleManager manager = FlowmixToggleManager.INSTANCE;
            // An uninitialized manager is skipped, and only the stored flag changes. Any exception
            // is swallowed because this runs from shutdown and trim callbacks.
            if (manager.isInitialized()) {
                manager.updateFlowmixState(false, false);
            }
        } catch (Exception e) {}
    }

    /**
     * The caches and the HTTP client are wrapped in LazyValue, so each is built on first use
     * rather than when the loader is built.
     */
    public ImageLoader newImageLoader() {
        ImageLoaderBuilder builder = new ImageLoaderBuilder(this);
        CacheFactory memoryCacheFactory = new CacheFactory(this, 0);
        builder.memoryCache = new LazyValue(memoryCacheFactory);
        CacheFactory diskCacheFactory = new CacheFactory(this, 1);
        builder.diskCache = new LazyValue(diskCacheFactory);
        MergedLambda httpClientFactory = new MergedLambda(16);
        builder.callFactory = new LazyValue(httpClientFactory);
        ImageOptions options = (ImageOptions) builder.options;
        boolean addLastModifiedToFileCacheKey = options.addLastModifiedToFileCacheKey;
        boolean networkObserverEnabled = options.networkObserverEnabled;
        int bitmapFactoryMaxParallelism = options.bitmapFactoryMaxParallelism;
        ExifOrientationPolicy exifOrientationPolicy = options.exifOrientationPolicy;
        // Rebuilds the default options unchanged except for the third argument, which is forced to
        // false.
        builder.options = new ImageOptions(addLastModifiedToFileCacheKey, networkObserverEnabled, false, bitmapFactoryMaxParallelism, exifOrientationPolicy);
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkManager is set up synchronously, so it is ready before either launched block
        // runs.
        NetworkManager.INSTANCE.init(this);
        BuildersKt.launch(applicationScope, null, new FlowSyncStartupBlock(this, null), 3);
        BuildersKt.launch(applicationScope, null, new TileStateRestoreBlock(this, null), 3);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated environments. On devices, the reset comes
        // from onTrimMemory.
        resetTileStateOnProcessTermination();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 80 即 TRIM_MEMORY_COMPLETE，进程随时可能被系统回收
        if (level == 80) {
            resetTileStateOnProcessTermination();
        }
    }
}
