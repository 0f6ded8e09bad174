/*
 * Starts the keep-alive machinery after the device boots or the app is replaced. onReceive sends
 * boot-completed to handleBootCompleted and both package-replaced actions to
 * handlePackageReplaced, and ignores any other or null action. Both handlers initialize
 * NetworkManager and read the tile flag and the invisible-background flag from two separate
 * preference files. When either flag is true, they start the keep-alive service and schedule the
 * keep-alive job. Only the update path falls back to a ServiceManager health check when both flags
 * are false, and both handlers discard any exception.
 */
package cn.quatatix.flowmix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.quatatix.flowmix.network.NetworkManager;
import cn.quatatix.flowmix.service.FlowmixKeepAliveService;
import cn.quatatix.flowmix.service.KeepAliveJobService;
import cn.quatatix.flowmix.service.ServiceManager;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * 开机和应用更新广播接收器
 * 负责在设备启动、应用安装或更新后启动Flowmix服务
 */
public final class BootReceiver extends BroadcastReceiver {

  private static final String TAG = "BootReceiver";
  public static final Companion Companion = new Companion(null);

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action == null) {
      return;
    }
    switch (action) {
      case Intent.ACTION_BOOT_COMPLETED:
        // Breaks out of the switch rather than returning, so only boot-completed reaches
        // handleBootCompleted below.
        break;
      case Intent.ACTION_MY_PACKAGE_REPLACED:
      case Intent.ACTION_PACKAGE_REPLACED:
        handlePackageReplaced(context);
        return;
      default:
        return;
    }
    handleBootCompleted(context);
  }
  
  /**
   * 处理开机启动完成事件
   * 在设备启动后启动保活服务和作业服务
   */
  private void handleBootCompleted(Context context) {
      try {
          // 初始化网络管理器
          NetworkManager.INSTANCE.initialize(context);
          
          // 获取服务状态
          SharedPreferences prefs = context.getSharedPreferences("flowmix_tile_prefs", Context.MODE_PRIVATE);
          boolean isEnabled = prefs.getBoolean("flowmix_enabled", false);
          
          // 检查是否应该启用后台静默运行
          SharedPreferences flowmixPrefs = context.getSharedPreferences("flowmix_prefs", Context.MODE_PRIVATE);
          boolean isInvisibleEnabled = flowmixPrefs.getBoolean("invisible_background_enabled", false);
          
          // Either flag alone is enough, but isEnabled is still passed on by itself, so with only
          // the invisible flag set the service is started with false.
          if (isEnabled || isInvisibleEnabled) {
              // 启动保活服务
              FlowmixKeepAliveService.Companion.startService(context, isEnabled);
              
              // 启动保活作业服务
              KeepAliveJobService.Companion.scheduleJob(context);
          }
      } catch (Exception e) {
          // 安全地忽略异常
      }
  }
  
  /**
   * 处理应用更新事件
   * 在应用安装或更新后启动保活服务和作业服务
   */
  private void handlePackageReplaced(Context context) {
      try {
          // 初始化网络管理器
          NetworkManager.INSTANCE.initialize(context);
          
          // 获取服务状态
          SharedPreferences prefs = context.getSharedPreferences("flowmix_tile_prefs", Context.MODE_PRIVATE);
          boolean isEnabled = prefs.getBoolean("flowmix_enabled", false);
          
          // 检查是否应该启用后台静默运行
          SharedPreferences flowmixPrefs = context.getSharedPreferences("flowmix_prefs", Context.MODE_PRIVATE);
          boolean isInvisibleEnabled = flowmixPrefs.getBoolean("invisible_background_enabled", false);
          
          if (isEnabled || isInvisibleEnabled) {
              // 启动保活服务
              FlowmixKeepAliveService.Companion.startService(context, isEnabled);
              
              // 启动保活作业服务
              KeepAliveJobService.Companion.scheduleJob(context);
          } else {
              // 没有任何功能启用时，检查服务健康状态
              ServiceManager serviceManager = ServiceManager.Companion.getInstance(context);
              // Reached only when both flags are false; the boot path does nothing in that same
              // case.
              serviceManager.checkServiceHealth();
          }
      } catch (Exception e) {
          // 安全地忽略异常
      }
  }

    /**
     * 伴生对象
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Public constructor taking a Kotlin marker that only delegates to the private one; the
         * static Companion field is built through it with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
