package cn.quatatix.flowmix.sync

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The flag stays set for 100 ms so changes echoed from applying a cloud update are still seen as
 * cloud-originated.
 */
fun CloudSyncManager.clearCloudUpdateFlag() {
    scope.launch {
        delay(100)
        isProcessingCloudUpdate = false
    }
}
