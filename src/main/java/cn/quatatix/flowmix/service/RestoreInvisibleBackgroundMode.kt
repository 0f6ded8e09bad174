/*
 * Sets invisible background mode and the enabled flag together under stateMutex and saves both,
 * then refreshes the tile; audio config is applied only when enabling.
 */
package cn.quatatix.flowmix.service

import kotlinx.coroutines.sync.withLock

internal suspend fun FlowmixToggleManager.restoreInvisibleBackgroundMode(enabled: Boolean) {
    stateMutex.withLock {
        isInInvisibleBackgroundMode = enabled
        _isFlowmixEnabled.value = enabled

        _isAppRunning.value = false

        preferencesManager?.setFlowmixEnabled(enabled)
        preferencesManager?.setInvisibleBackgroundEnabled(enabled)
    }

    // Runs outside the lock and is skipped when appContext is null.
    appContext?.let {
        FlowmixQuickSettingsTileService.updateTileFromApp(it, enabled)
    }

    if (enabled) {
        applyAudioConfigWithRetry()
    }
}
