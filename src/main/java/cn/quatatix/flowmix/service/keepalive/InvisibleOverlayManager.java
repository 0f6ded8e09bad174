/*
 * Keeps a single 1×1 accessibility-overlay window on screen, but only while the system setting of
 * enabled accessibility services mentions this app's package. addOverlay removes any previous view
 * before adding a new one, and overlayView alone records whether a window is up. The WindowManager
 * is looked up on first use and then reused. Failures in adding or removing are swallowed, so
 * callers learn the outcome only through isOverlayAdded.
 */
package cn.quatatix.flowmix.service.keepalive;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.PixelFormat;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

/**
 * 透明悬浮窗管理器
 * 只在无障碍服务权限生效时才添加透明悬浮窗
 */
public final class InvisibleOverlayManager {
    
    private static final String TAG = "InvisibleOverlay";
    
    private final Context context;
    private final Lazy windowManagerLazy;
    private View overlayView;
    public static final Companion Companion = new Companion(null);
    
    /**
     * 构造函数
     */
    public InvisibleOverlayManager(Context context) {
        this.context = context;
        // Deferred lookup: the system service is fetched on the first getWindowManager call, not
        // at construction.
        Function0<WindowManager> initializer = () -> lookUpWindowManager(this);
        this.windowManagerLazy = LazyKt.lazy(initializer);
    }

    /**
     * Unlike getWindowManager, this does a fresh lookup on each call and bypasses the lazy
     * instance.
     */
    public static WindowManager createWindowManager(InvisibleOverlayManager manager) {
        return lookUpWindowManager(manager);
    }

    private final WindowManager getWindowManager() {
        return (WindowManager) this.windowManagerLazy.getValue();
    }

    private static WindowManager lookUpWindowManager(InvisibleOverlayManager manager) {
        return (WindowManager) manager.context.getSystemService("window");
    }
    
    /**
     * 添加透明悬浮窗
     */
    public final void addOverlay() {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // The setting holds the enabled services as one string, and the check below is a
            // case-sensitive substring match on the package name, not a parse of the entries.
            String enabledServices = Settings.Secure.getString(contentResolver, "enabled_accessibility_services");
            String packageName = context.getPackageName();
            // 仅当本应用的无障碍服务已启用时才添加
            if (enabledServices == null || !StringsKt.contains(enabledServices, packageName, false)) {
                return;
            }
            try {
                // Clearing the old view first keeps at most one overlay attached across repeated
                // calls.
                removeOverlay();
                
                View view = new View(this.context);
                
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
                params.format = PixelFormat.TRANSLUCENT;
                // Not focusable and not touchable, so the window takes no input and touches go to
                // whatever lies beneath it.
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                params.gravity = Gravity.START | Gravity.TOP;
                params.width = 1;
                params.height = 1;
                params.x = 0;
                params.y = 0;
                
                getWindowManager().addView(view, params);
                // Set only after addView succeeds, so if addView throws, overlayView stays null
                // from the removal above.
                this.overlayView = view;
            } catch (SecurityException unused) {
                // 忽略SecurityException，不打印日志
            }
        } catch (Exception e) {
            // 捕获所有其他异常，不打印日志
        }
    }
    
    /**
     * 检查悬浮窗是否已添加
     * @return 是否已添加悬浮窗
     */
    public final boolean isOverlayAdded() {
        return this.overlayView != null;
    }
    
    /**
     * 移除透明悬浮窗
     */
    public final void removeOverlay() {
        // The reference is dropped even when removeView throws, so isOverlayAdded reports false
        // afterwards either way.
        try {
            View view = this.overlayView;
            if (view != null) {
                getWindowManager().removeView(view);
                this.overlayView = null;
            }
        } catch (Exception e) {
            // 忽略所有异常，不打印日志
            this.overlayView = null;
        }
    }

    /**
     * 伴生对象
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
