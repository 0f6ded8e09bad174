package cn.quatatix.flowmix.service;

/**
 * 同步状态回调接口
 */
public interface SyncStateCallback {
    /**
     * 当同步状态改变时调用
     * @param isEnabled 是否已启用同步
     * @param isActive 是否处于同步状态
     */
    void onSyncStateChanged(boolean isEnabled, boolean isActive);
}
