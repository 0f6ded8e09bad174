/*
 * Syncs the Quick Settings tile with the service's current enabled flag.
 */
package cn.quatatix.flowmix.service

internal suspend fun FlowmixKeepAliveService.onStartCommand() {
    FlowmixQuickSettingsTileService.updateTileFromApp(applicationContext, isFlowmixEnabled)
}
