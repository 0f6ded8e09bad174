/*
 * Reduces five boolean component flows to one health level and tells registered callbacks when
 * that level changes. startMonitoring launches a collector in the supplied scope that merges the
 * latest flow values into a ComponentStates and grades it with evaluateHealth. Only on a change of
 * level does it update overallHealth and call the callbacks. The callback list is shared between
 * the register methods and that collector, so callbacks registered before startMonitoring also
 * receive the first transition out of UNKNOWN.
 */
package cn.quatatix.flowmix.service.keepalive

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 综合状态监控器
 *
 * 职责：
 * 1. 监控所有保活组件的综合状态
 * 2. 评估整体健康度
 * 3. 记录状态变化日志
 * 4. 识别异常状态组合
 */
class CombinedStateMonitor(private val scope: CoroutineScope) {
    // 整体健康度状态
    enum class HealthStatus {
        /**
         * Only the initial value; evaluateHealth never returns it.
         */
        UNKNOWN,      // 未知/初始状态
        HEALTHY,      // 健康
        DEGRADED,     // 降级
        CRITICAL      // 严重问题
    }

    /**
     * Written only by the collector in startMonitoring; readers use overallHealth or
     * getCurrentHealth.
     */
    private val _overallHealth = MutableStateFlow(HealthStatus.UNKNOWN)
    val overallHealth: StateFlow<HealthStatus> = _overallHealth.asStateFlow()

    // 状态变化回调
    private val healthChangeCallbacks = mutableListOf<HealthChangeCallback>()

    /**
     * 启动监控
     * @param serviceRunningFlow 服务运行状态
     * @param wakeLockActiveFlow WakeLock持有状态
     * @param webSocketConnectedFlow PC连接状态
     * @param screenInteractiveFlow 屏幕交互状态
     * @param overlayActiveFlow Overlay窗口激活状态
     */
    fun startMonitoring(
        serviceRunningFlow: StateFlow<Boolean>,
        wakeLockActiveFlow: StateFlow<Boolean>,
        webSocketConnectedFlow: StateFlow<Boolean>,
        screenInteractiveFlow: StateFlow<Boolean>,
        overlayActiveFlow: StateFlow<Boolean>
    ) {
        // No Job is kept, so the collection stops only when the scope itself is cancelled.
        scope.launch {
            // Each StateFlow always holds a value, so combine emits at once, and afterwards any
            // single change re-emits all five latest values together.
            combine(
                serviceRunningFlow,
                wakeLockActiveFlow,
                webSocketConnectedFlow,
                screenInteractiveFlow,
                overlayActiveFlow
            ) { serviceRunning, wakeLockActive, webSocketConnected, screenInteractive, overlayActive ->

                ComponentStates(
                    serviceRunning = serviceRunning,
                    wakeLockActive = wakeLockActive,
                    webSocketConnected = webSocketConnected,
                    screenInteractive = screenInteractive,
                    overlayActive = overlayActive
                )
            }.collect { states ->
                try {
                    val newHealth = evaluateHealth(states)
                    // Repeated levels are ignored, e.g. HEALTHY after HEALTHY notifies nobody;
                    // because UNKNOWN is never produced, the first evaluation always counts as a
                    // change.
                    if (_overallHealth.value != newHealth) {
                        // Captured before the overwrite so callbacks receive the previous level.
                        val oldHealth = _overallHealth.value
                        _overallHealth.value = newHealth

                        // 输出详细日志
                        logDetailedStatus(states)
                        // Runs after the new value is stored, so a callback calling
                        // getCurrentHealth already sees newHealth.
                        notifyHealthChange(oldHealth, newHealth, states)
                    }
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * 评估整体健康度
     * 根据各项指标综合判断系统状态
     */
    private fun evaluateHealth(states: ComponentStates): HealthStatus {
        // CRITICAL: 核心组件失败
        if (!states.serviceRunning || !states.wakeLockActive) {
            // Core failures take precedence: a stopped service with every other flag true is still
            // CRITICAL.
            return HealthStatus.CRITICAL
        }

        // DEGRADED: 部分功能失败
        // - 屏幕亮屏时，PC未连接或Overlay未激活
        // - 屏幕熄屏时，Overlay未激活（PC连接失败不影响熄屏保活）
        val screenOnIssues = if (states.screenInteractive) {
            // 亮屏时：需要PC连接
            !states.webSocketConnected || !states.overlayActive
        } else {
            // 熄屏时：只需要Overlay激活
            !states.overlayActive
        }

        // Example: screen off, PC disconnected, overlay active gives false and so HEALTHY; the
        // same with the screen on gives DEGRADED.
        if (screenOnIssues) {
            return HealthStatus.DEGRADED
        }

        // HEALTHY: 所有组件正常
        return HealthStatus.HEALTHY
    }

    /**
     * 详细状态日志
     */
    private fun logDetailedStatus(states: ComponentStates) {
        // Local helper that turns each flag into a status label.
        fun statusIcon(ok: Boolean) = if (ok) "✓ 正常" else "✗ 异常"

        val serviceStatus = statusIcon(states.serviceRunning)
        val wakeLockStatus = statusIcon(states.wakeLockActive)
        val wsStatus = statusIcon(states.webSocketConnected)
        val screenStatus = statusIcon(states.screenInteractive)
        val overlayStatus = statusIcon(states.overlayActive)
    }

    /**
     * 通知健康状态变化
     */
    private fun notifyHealthChange(oldHealth: HealthStatus, newHealth: HealthStatus, states: ComponentStates) {
        // Callbacks run in registration order, and an exception in one does not stop the later
        // ones.
        healthChangeCallbacks.forEach {
            try {
                it.onHealthChanged(oldHealth, newHealth, states)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 注册健康状态变化回调
     */
    fun registerCallback(callback: HealthChangeCallback) {
        // Duplicates by equals are skipped, so each callback is called once per change.
        if (!healthChangeCallbacks.contains(callback)) {
            healthChangeCallbacks.add(callback)
        }
    }

    /**
     * 取消注册回调
     */
    fun unregisterCallback(callback: HealthChangeCallback) {
        // Does nothing if the callback was never registered.
        healthChangeCallbacks.remove(callback)
    }

    /**
     * 获取当前健康状态
     */
    fun getCurrentHealth(): HealthStatus {
        return _overallHealth.value
    }

    companion object {
        private const val TAG = "CombinedStateMonitor"
    }
}
