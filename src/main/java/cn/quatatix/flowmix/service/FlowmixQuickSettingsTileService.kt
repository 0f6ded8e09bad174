/*
 * Mirrors and toggles Flowmix from a Quick Settings tile, keeping one boolean in
 * flowmix_tile_prefs as the stored state. The tile reads the flag whenever the system starts
 * listening. A click passes the current flag to FlowmixToggleManager, and the app writes the
 * result back through updateTileFromApp, which also asks the system to listen again so the tile
 * redraws.
 */
package cn.quatatix.flowmix.service

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import cn.quatatix.flowmix.R

/**
 * Flowmix 快捷设置磁贴
 *
 * The tile shows the state stored in flowmix_tile_prefs/flowmix_enabled; a click toggles Flowmix
 * from that state, and the app writes the new state back through updateTileFromApp.
 */
class FlowmixQuickSettingsTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        updateTile(isEnabled(this))
    }

    override fun onClick() {
        super.onClick()
        // Passes the stored state; the tile redraws later, once the app writes the new flag.
        FlowmixToggleManager.toggleFlowmix(applicationContext, isEnabled(this))
    }

    private fun updateTile(enabled: Boolean) {
        // qsTile can be null outside listening, and then nothing is drawn.
        val tile = qsTile ?: return
        tile.state = if (enabled) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = getString(R.string.tile_label)
        tile.updateTile()
    }

    companion object {
        private const val TAG = "FlowmixTileService"
        private const val PREFS_NAME = "flowmix_tile_prefs"
        private const val KEY_ENABLED = "flowmix_enabled"

        internal fun isEnabled(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false)

        /**
         * 保存 Flowmix 状态并请求系统刷新磁贴
         */
        fun updateTileFromApp(context: Context, isEnabled: Boolean) {
            // apply writes to disk later, but the in-memory value changes at once, so isEnabled
            // sees it immediately.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, isEnabled).apply()
            try {
                requestListeningState(context, ComponentName(context, FlowmixQuickSettingsTileService::class.java))
            } catch (e: Exception) {
                // Only the redraw request failed; the new flag stays saved.
                Log.e(TAG, "请求刷新磁贴失败: ${e.message}")
            }
        }
    }
}
