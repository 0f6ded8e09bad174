/*
 * Sets up process-wide state for the app and supplies Coil's image loader. The loader gets a
 * memory cache sized as a fraction of app memory, a fixed-size disk cache and an OkHttp client
 * with bounded concurrency and short timeouts, each built lazily through a factory lambda. At
 * startup the network manager is initialized first. Two coroutines on the main-thread scope then
 * start cloud sync with token restore and push the saved toggle flag to the Quick Settings tile,
 * and the Vela handler starts. When the process ends or is marked for reclaim, the saved flag is
 * set to false and the toggle manager is told.
 */
package cn.quatatix.flowmix;

import android.app.Application;
import android.os.StatFs;
import android.os.SystemClock;

import cn.quatatix.flowmix.auth.LogtoAuthManager;
import cn.quatatix.flowmix.network.NetworkManager;
import cn.quatatix.flowmix.service.FlowmixQuickSettingsTileService;
import cn.quatatix.flowmix.service.FlowmixToggleManager;
import cn.quatatix.flowmix.sync.CloudSyncManager;
import cn.quatatix.flowmix.vela.VelaOSHandler;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import coil.ImageLoader;
import coil.ImageLoaderFactory;
import coil.disk.DiskCache;
import coil.memory.MemoryCache;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.FilesKt;
import kotlin.ranges.RangesKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;
import okio.FileSystem;
import okio.Path;

/**
 * Flowmix 应用主类
 * 
 * 负责初始化全局资源和状态
 */
public final class FlowmixApplication extends Application implements ImageLoaderFactory {
    private static final String TAG = "FlowmixApplication";
    /**
     * Captured once, when the class is initialized, in milliseconds since boot including deep
     * sleep, so wall-clock changes do not affect it; subtracting it from a later elapsedRealtime()
     * reading gives the time since startup.
     */
    public static final long appStartTime = SystemClock.elapsedRealtime();
    private final CoroutineScope applicationScope;

    public FlowmixApplication() {
        Job supervisorJob = SupervisorKt.SupervisorJob(null);
        // The supervisor job lets one launched coroutine fail without cancelling the scope or its
        // other children, and the main dispatcher runs every block launched here on the main
        // thread.
        applicationScope = CoroutineScopeKt.CoroutineScope(supervisorJob.plus(Dispatchers.getMain()));
    }

    /**
     * Public static wrapper over the private builder, called from the lazy factory lambdas in
     * newImageLoader.
     */
    public static DiskCache createDiskCache(FlowmixApplication application) {
        return newDiskCache(application);
    }

    public static OkHttpClient createHttpClient() {
        return newHttpClient();
    }

    public static MemoryCache createMemoryCache(FlowmixApplication application) {
        return newMemoryCache(application);
    }

    /**
     * 创建内存缓存 (25% 可用内存)
     */
    private static final MemoryCache newMemoryCache(FlowmixApplication application) {
        MemoryCache.Builder builder = new MemoryCache.Builder(application);
        // Coil takes this as a fraction, 0.25 of the memory it computes as available to the app,
        // not as a byte count.
        builder.maxSizePercent(0.25);
        return builder.build();
    }

    /**
     * 创建磁盘缓存 (100MB)
     */
    private static final DiskCache newDiskCache(FlowmixApplication application) {
        FileSystem fileSystem = FileSystem.SYSTEM;
        CoroutineDispatcher ioDispatcher = Dispatchers.getIO();
        // The image cache has its own folder under the app cache directory, which Android may
        // clear when the device runs low on storage.
        File cacheDir = FilesKt.resolve(application.getCacheDir(), "image_cache");
        Path directory = Path.get(cacheDir);
        long maxSize;
        // 磁盘占比为 0，因此始终使用固定大小
        if (0.0 > 0.0) {
            maxSize = 10485760L;
            try {
                File directoryFile = directory.toFile();
                directoryFile.mkdir();
                String absolutePath = directoryFile.getAbsolutePath();
                StatFs stats = new StatFs(absolutePath);
                maxSize = RangesKt.coerceIn((long) (0.0 * stats.getBlockCountLong() * stats.getBlockSizeLong()), 10485760L, 262144000L);
            } catch (Exception e) {}
        } else {
            maxSize = 104857600L;
        }
        // Entries over the cap are cleaned up on the IO dispatcher rather than on the caller's
        // thread.
        return new DiskCache.Builder().directory(directory).fileSystem(fileSystem).maxSizeBytes(maxSize).cleanupDispatcher(ioDispatcher).build();
    }

    /**
     * 创建 OkHttpClient
     * 专门用于 Coil 图片加载，配置请求调度和超时
     */
    private static final OkHttpClient newHttpClient() {
        Dispatcher dispatcher = new Dispatcher();
        // At most 16 image requests run at once, with no more than 4 to one host; further calls
        // wait in the dispatcher's queue.
        dispatcher.setMaxRequests(16);
        dispatcher.setMaxRequestsPerHost(4);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.dispatcher(dispatcher);
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(8L, unit);
        builder.readTimeout(12L, unit);
        builder.writeTimeout(8L, unit);
        // A failed connection is retried and redirects are followed, so a moved or briefly
        // unreachable image URL can still load.
        builder.retryOnConnectionFailure(true);
        builder.followRedirects(true);
        return builder.build();
    }

    /**
     * 在进程终止时重置 Tile 状态
     */
    private final void resetTileStateOnProcessTermination() {
        try {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a later read in this process already sees false.
            getSharedPreferences("flowmix_tile_prefs", MODE_PRIVATE).edit().putBoolean("flowmix_enabled", false).apply();
            FlowmixToggleManager manager = FlowmixToggleManager.INSTANCE;
            // The toggle manager is told only when it is already initialized; any exception in
            // either step is swallowed, so the lifecycle callback still returns normally.
            if (manager.isInitialized()) {
                manager.updateFlowmixState(false, false);
            }
        } catch (Exception e) {}
    }

    /**
     * The caches and the HTTP client are given as factories, so each is built on first use
     * rather than when the loader is built.
     */
    @Override
    public ImageLoader newImageLoader() {
        ImageLoader.Builder builder = new ImageLoader.Builder(this);
        builder.memoryCache(() -> createMemoryCache(this));
        builder.diskCache(() -> createDiskCache(this));
        builder.okHttpClient(() -> createHttpClient());
        // The default options are kept, except that cache headers are not respected.
        builder.respectCacheHeaders(false);
        return builder.build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkManager.INSTANCE.initialize(this);
        // With the main dispatcher and default start, this block is queued on the main looper and
        // runs after onCreate returns, not inline.
        BuildersKt.launch(applicationScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> {
            // The one CloudSyncManager starts its collectors now and connects once the sign-in
            // gate opens; initialising the token is what opens it after a restart.
            CloudSyncManager.Companion.getInstance(this, applicationScope);
            return LogtoAuthManager.Companion.getInstance(this).initializeToken(continuation);
        });
        BuildersKt.launch(applicationScope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> {
            // The flag defaults to false when it was never written, so a first launch passes false
            // to the tile.
            boolean enabled = getSharedPreferences("flowmix_tile_prefs", MODE_PRIVATE).getBoolean("flowmix_enabled", false);
            FlowmixQuickSettingsTileService.Companion.updateTileFromApp(this, enabled);
            return Unit.INSTANCE;
        });
        // Vela watches: the handler waits for Xiaomi's wearable service, then answers the watches
        // and keeps them in sync.
        new VelaOSHandler(this).initialize();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, so on devices the reset
        // relies on the TRIM_MEMORY_COMPLETE branch below.
        resetTileStateOnProcessTermination();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 进程随时可能被系统回收
        if (level == TRIM_MEMORY_COMPLETE) {
            resetTileStateOnProcessTermination();
        }
    }
}
