package cn.quatatix.flowmix.sync

import cn.quatatix.flowmix.data.AuthInfo

/** 条件全部满足且认证信息存在时启动云同步，否则停止云同步 */
internal suspend fun CloudSyncManager.onSyncGate(isLoggedIn: Boolean, isTokenReady: Boolean, authInfo: AuthInfo?) {
    // All three conditions must hold; a null authInfo stops sync even when logged in with a ready
    // token.
    if (isLoggedIn && isTokenReady && authInfo != null) {
        startCloudSync(authInfo)
    } else {
        stopCloudSync()
    }
}
