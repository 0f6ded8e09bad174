package cn.quatatix.flowmix.sync

private suspend fun CloudSyncManager.manualSyncAfterDelay() {
    // Waits 500 ms before syncing, as the reconnect path does.
    kotlinx.coroutines.delay(500)
    manualSync()
}
