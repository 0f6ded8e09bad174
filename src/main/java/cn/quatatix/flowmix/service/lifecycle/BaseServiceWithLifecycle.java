/*
 * Supplies the per-instance callback registry that the ServiceLifecycleCallbacks defaults need,
 * and hands every other method to those defaults.
 */
package cn.quatatix.flowmix.service.lifecycle;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.flow.MutableStateFlow;

import kotlin.jvm.functions.Function0;

/**
 * 具有生命周期管理功能的基础Service
 * 为需要管理生命周期的Service提供基础实现
 */
public abstract class BaseServiceWithLifecycle implements ServiceLifecycleCallbacks {
    
    /**
     * 生命周期回调注册表
     */
    private final Map<Integer, List<Function0>> lifecycleCallbacks = new LinkedHashMap();
    
    @Override
    public List<Function0> getCallbacks(int callbackType) {
        // The default creates an empty list for a type on first request and stores it in the map
        // returned below.
        return ServiceLifecycleCallbacks.super.getCallbacks(callbackType);
    }

    @Override
    public Map<Integer, List<Function0>> getLifecycleCallbacks() {
        return this.lifecycleCallbacks;
    }

    @Override
    public void onCreated(Function0 callback) {
        ServiceLifecycleCallbacks.super.onCreated(callback);
    }

    @Override
    public void onDestroyed(Function0 callback) {
        ServiceLifecycleCallbacks.super.onDestroyed(callback);
    }

    @Override
    public void triggerOnCreated() {
        ServiceLifecycleCallbacks.super.triggerOnCreated();
    }

    @Override
    public void triggerOnDestroyed() {
        ServiceLifecycleCallbacks.super.triggerOnDestroyed();
    }

    @Override
    public void useAliveFlow(MutableStateFlow<Boolean> flow) {
        ServiceLifecycleCallbacks.super.useAliveFlow(flow);
    }
}
