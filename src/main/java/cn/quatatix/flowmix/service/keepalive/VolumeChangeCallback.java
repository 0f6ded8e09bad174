package cn.quatatix.flowmix.service.keepalive;

/**
 * 音量变化回调接口
 */
public interface VolumeChangeCallback {
    /**
     * 当系统音量发生变化时调用
     */
    void onVolumeChanged();
}
