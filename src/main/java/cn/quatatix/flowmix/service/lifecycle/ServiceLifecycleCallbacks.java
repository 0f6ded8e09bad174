/*
 * Defines a registry of no-argument lifecycle callbacks keyed by type, 1 for created and 2 for
 * destroyed. Registration goes through getCallbacks, which creates a type's list on first use, and
 * the trigger methods run that list in registration order. All storage comes from
 * getLifecycleCallbacks, so an implementor must return the same map on every call for callbacks to
 * reach the triggers. useAliveFlow ties a boolean state flow to the two events.
 */
package cn.quatatix.flowmix.service.lifecycle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.flow.MutableStateFlow;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * 服务生命周期回调辅助类
 * 提供统一的服务生命周期回调注册机制
 */
public interface ServiceLifecycleCallbacks {

    int CALLBACK_TYPE_CREATED = 1;
    int CALLBACK_TYPE_DESTROYED = 2;
    Companion companion = Companion.INSTANCE;
    
    final class Companion {
        private static final String TAG = "ServiceLifecycle";
        
        static final Companion INSTANCE = new Companion();
        private Companion() {}

        /**
         * 回调类型：服务创建后
         */
        public static final int CALLBACK_TYPE_CREATED = 1;
        
        /**
         * 回调类型：服务销毁前
         */
        public static final int CALLBACK_TYPE_DESTROYED = 2;
    }

    /**
     * 获取指定类型的回调列表
     * @param callbackType 回调类型
     * @return 回调列表
     */
    default List<Function0> getCallbacks(int callbackType) {
        Map<Integer, List<Function0>> callbacks = getLifecycleCallbacks();
        Integer key = callbackType;
        // Missing lists are created and stored, so a trigger with no registrations runs nothing
        // instead of failing.
        List<Function0> callbackList = callbacks.get(key);
        if (callbackList == null) {
            callbackList = new ArrayList<>();
            callbacks.put(key, callbackList);
        }
        return callbackList;
    }
    
    /**
     * 获取生命周期回调集合
     * @return 回调集合
     */
    default Map<Integer, List<Function0>> getLifecycleCallbacks() {
        // Returns a new map on each call: with this default, onCreated adds to a list in one
        // throwaway map and triggerOnCreated then reads an empty list from another, so nothing
        // runs.
        return new LinkedHashMap();
    }
    
    /**
     * 注册服务创建后的回调
     * @param callback 回调函数
     */
    default void onCreated(Function0 callback) {
        getCallbacks(Companion.CALLBACK_TYPE_CREATED).add(callback);
    }
    
    /**
     * 注册服务销毁前的回调
     * @param callback 回调函数
     */
    default void onDestroyed(Function0 callback) {
        getCallbacks(Companion.CALLBACK_TYPE_DESTROYED).add(callback);
    }
    
    /**
     * 执行服务创建后的回调
     */
    default void triggerOnCreated() {
        Iterator<Function0> it = getCallbacks(Companion.CALLBACK_TYPE_CREATED).iterator();
        while (it.hasNext()) {
            // Callbacks run synchronously in order; an exception from one propagates and skips the
            // rest, and registering a created callback from inside one makes the iterator throw
            // ConcurrentModificationException.
            it.next().invoke();
        }
    }
    
    /**
     * 执行服务销毁前的回调
     */
    default void triggerOnDestroyed() {
        Iterator<Function0> it = getCallbacks(Companion.CALLBACK_TYPE_DESTROYED).iterator();
        while (it.hasNext()) {
            it.next().invoke();
        }
    }

    static Unit setAliveTrue(MutableStateFlow aliveFlow) {
        return ServiceLifecycleCallbacks.markAlive(aliveFlow);
    }

    static Unit setAliveFalse(MutableStateFlow aliveFlow) {
        return ServiceLifecycleCallbacks.markNotAlive(aliveFlow);
    }

    private static Unit markAlive(MutableStateFlow aliveFlow) {
        aliveFlow.setValue(true);
        return Unit.INSTANCE;
    }

    private static Unit markNotAlive(MutableStateFlow aliveFlow) {
        aliveFlow.setValue(false);
        return Unit.INSTANCE;
    }

    /**
     * 添加一个自动设置 MutableStateFlow 为 true/false 的生命周期回调
     * @param aliveFlow 要设置的 MutableStateFlow
     */
    default void useAliveFlow(MutableStateFlow<Boolean> aliveFlow) {
        // Registers two callbacks, so the flow reads true after triggerOnCreated and false after
        // triggerOnDestroyed; calling this twice sets the flow twice per event.
        onCreated(() -> markAlive(aliveFlow));
        onDestroyed(() -> markNotAlive(aliveFlow));
    }

    static final class DefaultImpls {
    }
}
