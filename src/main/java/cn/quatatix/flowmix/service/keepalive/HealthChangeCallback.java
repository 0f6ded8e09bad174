package cn.quatatix.flowmix.service.keepalive;

/**
 * 健康状态变化回调接口
 */
public interface HealthChangeCallback {
    /**
     * 当组件健康状态发生变化时调用
     * 
     * @param oldStatus 旧的健康状态
     * @param newStatus 新的健康状态
     * @param components 当前组件状态
     */
    void onHealthChanged(
        CombinedStateMonitor.HealthStatus oldStatus,
        CombinedStateMonitor.HealthStatus newStatus,
        ComponentStates components
    );
}
