package cn.quatatix.flowmix.ui

import android.content.Context
import android.content.SharedPreferences

/**
 * 引导状态管理器
 *
 * MainActivity writes onboarding_completed and last_permission_check to [prefs] when onboarding
 * finishes and clears them to show it again.
 */
class OnboardingManager(context: Context) {

    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * False until the flag is stored under this key, so a fresh install or cleared preferences
     * show onboarding again.
     */
    fun isOnboardingCompleted(): Boolean = prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false)

    companion object {
        private const val PREFS_NAME = "flowmix_onboarding"
        private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"
    }
}
