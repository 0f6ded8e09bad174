package cn.quatatix.flowmix.service

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import cn.quatatix.flowmix.service.keepalive.InvisibleOverlayManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Flowmix 无障碍服务
 *
 * While the user has it enabled, it holds the invisible overlay window that keeps the app alive
 * in the background; isRunning() is the keep-alive service's "overlay active" signal.
 */
class FlowmixAccessibilityService : AccessibilityService() {

    private var overlayManager: InvisibleOverlayManager? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        // The overlay exists only while the system keeps this service bound; onDestroy removes it.
        overlayManager = InvisibleOverlayManager(this).also { it.addOverlay() }
        _isRunning.value = true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }

    override fun onDestroy() {
        overlayManager?.removeOverlay()
        overlayManager = null
        // Cleared after the overlay is removed, so observers never see "running" without an
        // overlay.
        _isRunning.value = false
        super.onDestroy()
    }

    companion object {
        private const val TAG = "FlowmixAccessibility"

        /**
         * Lives in the companion, so it outlasts instances and reads false whenever no instance is
         * connected.
         */
        private val _isRunning = MutableStateFlow(false)

        fun isRunning(): StateFlow<Boolean> = _isRunning.asStateFlow()
    }
}
