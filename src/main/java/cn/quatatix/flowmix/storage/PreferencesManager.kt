/*
 * Reads and writes three boolean app settings in flowmix_prefs, and each reads as false until it
 * has been stored. Writes go through apply, so the in-memory values change at once and reach disk
 * later.
 */
package cn.quatatix.flowmix.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * 应用设置管理器（flowmix_prefs）
 *
 * BootReceiver, ServiceManager and KeepAliveJobService read invisible_background_enabled from the
 * same file directly.
 */
class PreferencesManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isInvisibleBackgroundEnabled(): Boolean = prefs.getBoolean(KEY_INVISIBLE_BACKGROUND, false)

    fun setInvisibleBackgroundEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_INVISIBLE_BACKGROUND, enabled).apply()
    }

    fun isAutoEnterInvisibleBackgroundEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_ENTER_INVISIBLE, false)

    fun setAutoEnterInvisibleBackgroundEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_ENTER_INVISIBLE, enabled).apply()
    }

    fun isFlowmixEnabled(): Boolean = prefs.getBoolean(KEY_FLOWMIX_ENABLED, false)

    fun setFlowmixEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_FLOWMIX_ENABLED, enabled).apply()
    }

    companion object {
        /**
         * Public so LocalDevicePreferencesManager can share this file; its keys carry their own
         * prefix, which keeps them apart from these.
         */
        const val PREFS_NAME = "flowmix_prefs"
        private const val KEY_INVISIBLE_BACKGROUND = "invisible_background_enabled"
        private const val KEY_AUTO_ENTER_INVISIBLE = "auto_enter_invisible_background"
        /**
         * This key has the same name as the tile's flag, but it lives in a different file, so the
         * two values are independent.
         */
        private const val KEY_FLOWMIX_ENABLED = "flowmix_enabled"
    }
}
