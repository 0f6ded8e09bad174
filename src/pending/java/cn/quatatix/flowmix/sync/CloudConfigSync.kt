package cn.quatatix.flowmix.sync

import cn.quatatix.flowmix.data.CloudConfigMessage
import kotlinx.coroutines.launch

/**
 * Cloud configs win when present; otherwise local configs are uploaded; with neither, the state is
 * simply marked synced.
 */
fun CloudSyncManager.onCloudConfig(message: CloudConfigMessage) {
    scope.launch {
        val cloudConfigs = message.data
        val localConfigs = deviceConfigManager.deviceConfigs.value

        when {
            cloudConfigs.configs.isNotEmpty() -> {
                applyCloudConfigToLocal(cloudConfigs)
                setSyncedStatus()
            }

            localConfigs.configs.isNotEmpty() -> {
                syncLocalToCloud(localConfigs)
                // hasCloudConfig is false here because the cloud sent an empty set.
                syncCompletionCallback?.onSyncCompleted(success = true, hasCloudConfig = false)
            }

            else -> {
                setSyncedStatus()
                syncCompletionCallback?.onSyncCompleted(success = true, hasCloudConfig = false)
            }
        }
    }
}
