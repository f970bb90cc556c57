/*
 * Persists whether onboarding should still be shown in a private SharedPreferences file and
 * mirrors that flag in Compose state, so UI reading it recomposes when it changes. One shared
 * instance comes from getInstance, and both setters write the stored flag and the state together.
 */
package com.example.kbattery.data

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf

class OnboardingPreferences private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    
    /**
     * Read once at construction, so later edits to the preferences file by other code are not
     * picked up here.
     */
    val shouldShowOnboarding = mutableStateOf(loadShouldShowOnboarding())

    private fun loadShouldShowOnboarding(): Boolean {
        // A missing key counts as a first launch, so a fresh install yields true.
        return prefs.getBoolean(KEY_FIRST_LAUNCH, true)
    }

    fun setOnboardingCompleted() {
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply()
        shouldShowOnboarding.value = false
    }

    fun resetOnboarding() {
        prefs.edit().putBoolean(KEY_FIRST_LAUNCH, true).apply()
        shouldShowOnboarding.value = true
    }

    companion object {
        private const val PREF_NAME = "onboarding_preferences"
        private const val KEY_FIRST_LAUNCH = "is_first_launch"

        @Volatile
        private var instance: OnboardingPreferences? = null

        fun getInstance(context: Context): OnboardingPreferences {
            return instance ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // each building an instance.
                instance ?: OnboardingPreferences(context).also { instance = it }
            }
        }
    }
}
