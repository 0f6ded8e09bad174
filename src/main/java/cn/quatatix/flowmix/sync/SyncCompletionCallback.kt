package cn.quatatix.flowmix.sync

/**
 * Told the outcome of applying cloud configs; shouldApplyToCurrentDevice is true only when the
 * stored configs changed in a way the current audio device should take over.
 */
interface SyncCompletionCallback {
    /**
     * The two flags are independent: a successful sync may still leave the current device
     * unchanged.
     */
    fun onSyncCompleted(success: Boolean, shouldApplyToCurrentDevice: Boolean)
}
