package cn.quatatix.flowmix.sync

import cn.quatatix.flowmix.data.AuthInfo
import java.util.Objects

/** 条件全部满足且认证信息存在时启动云同步，否则停止云同步 */
internal suspend fun CloudSyncManager.onSyncGate(enabled: Boolean, connected: Boolean, info: AuthInfo?) {
    Objects.toString(info)

    // All three conditions must hold; a null info stops sync even when it is enabled and
    // connected.
    if (enabled && connected && info != null) {
        startCloudSync(info)
    } else {
        stopCloudSync()
    }
}
