package cn.quatatix.flowmix.service.keepalive;

/**
 * 屏幕状态回调接口
 */
public interface ScreenStateCallback {
    /**
     * 当屏幕状态改变时调用
     * @param isScreenOn 屏幕是否亮起
     * @param isDeviceLocked 设备是否锁定
     */
    void onScreenStateChanged(boolean isScreenOn, boolean isDeviceLocked);
}
