/*
 * Callback contract for the WebSocket client, with one method per server message type, each
 * receiving the already parsed message. None of the eleven methods has a default body, so an
 * implementer must handle every message type, even as a no-op. Only onAuthSuccess accepts null.
 */
package cn.quatatix.flowmix.sync

import cn.quatatix.flowmix.data.AuthFailedMessage
import cn.quatatix.flowmix.data.AuthSuccessMessage
import cn.quatatix.flowmix.data.CloudConfigMessage
import cn.quatatix.flowmix.data.ConfigUpdatedMessage
import cn.quatatix.flowmix.data.ErrorMessage
import cn.quatatix.flowmix.data.SyncFailedMessage
import cn.quatatix.flowmix.data.SyncSuccessMessage
import cn.quatatix.flowmix.data.TokenExpiredMessage
import cn.quatatix.flowmix.data.TokenExpiringSoonMessage
import cn.quatatix.flowmix.data.TokenRefreshSuccessMessage
import cn.quatatix.flowmix.data.TokenUpdatedByOtherDeviceMessage

/**
 * Receives the server's WebSocket messages, each parsed into its type. onAuthSuccess gets null
 * when the socket's open is itself taken as the authentication.
 */
interface WebSocketMessageListener {
    fun onAuthSuccess(message: AuthSuccessMessage?)
    fun onAuthFailed(message: AuthFailedMessage)
    fun onError(message: ErrorMessage)
    fun onTokenExpired(message: TokenExpiredMessage)
    fun onTokenExpiringSoon(message: TokenExpiringSoonMessage)
    fun onTokenUpdatedByOtherDevice(message: TokenUpdatedByOtherDeviceMessage)
    fun onCloudConfig(message: CloudConfigMessage)
    fun onConfigUpdated(message: ConfigUpdatedMessage)
    fun onSyncSuccess(message: SyncSuccessMessage)
    fun onSyncFailed(message: SyncFailedMessage)
    fun onTokenRefreshSuccess(message: TokenRefreshSuccessMessage)
}
