package cn.quatatix.flowmix.storage

import android.content.Context
import android.content.SharedPreferences

/**
 * 本地设备偏好管理器（不参与云同步）
 *
 * A device has EQ memory once it is turned on in the main screen (for the current EQ) or an EQ was
 * chosen for it in the EQ selector; the choice is kept by name and offered again when the device
 * connects. Turning it off in the main screen removes it.
 */
class LocalDevicePreferencesManager(context: Context) {

    /**
     * Shares flowmix_prefs with PreferencesManager; the eq_preference_ prefix keeps the keys
     * apart.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PreferencesManager.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Checks contains, not non-null: a stored key means EQ memory is on.
     */
    fun hasEqPreference(deviceId: String): Boolean = prefs.contains(KEY_EQ_PREFIX + deviceId)

    fun getEqPreference(deviceId: String): String? = prefs.getString(KEY_EQ_PREFIX + deviceId, null)

    fun setEqPreference(deviceId: String, eqName: String) {
        prefs.edit().putString(KEY_EQ_PREFIX + deviceId, eqName).apply()
    }

    fun removeEqPreference(deviceId: String) {
        prefs.edit().remove(KEY_EQ_PREFIX + deviceId).apply()
    }

    companion object {
        private const val KEY_EQ_PREFIX = "eq_preference_"
    }
}
