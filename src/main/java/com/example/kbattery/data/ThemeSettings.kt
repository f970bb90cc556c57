/*
 * Stores the chosen ThemeType by its enum name in a private SharedPreferences file and exposes it
 * as Compose state wrapped in ThemeSettingsData. The state is loaded once, when getInstance builds
 * the single instance, and setTheme then writes both the preference and the state. isDarkTheme
 * maps each type to dark or light and uses the caller's system flag only for DEFAULT.
 */
package com.example.kbattery.data

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf

class ThemeSettings private constructor(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    
    val currentTheme = mutableStateOf(loadTheme())

    private fun loadTheme(): ThemeSettingsData {
        val themeTypeName = prefs.getString(KEY_THEME_TYPE, ThemeType.DEFAULT.name)
        return try {
            ThemeSettingsData(ThemeType.valueOf(themeTypeName ?: ThemeType.DEFAULT.name))
        } catch (e: IllegalArgumentException) {
            ThemeSettingsData(ThemeType.DEFAULT)
        }
    }

    fun setTheme(themeType: ThemeType) {
        prefs.edit().putString(KEY_THEME_TYPE, themeType.name).apply()
        currentTheme.value = ThemeSettingsData(themeType)
    }

    fun getCurrentThemeType(): ThemeType = currentTheme.value.themeType

    /**
     * The when has no else branch, so adding a ThemeType constant fails compilation until it gets
     * a case here.
     */
    fun isDarkTheme(systemDarkTheme: Boolean): Boolean {
        return when (currentTheme.value.themeType) {
            ThemeType.LIGHT -> false
            ThemeType.DARK -> true
            ThemeType.TECH -> true
            ThemeType.VITALITY -> false
            ThemeType.IOS -> false
            ThemeType.DEFAULT -> systemDarkTheme
        }
    }

    companion object {
        private const val PREF_NAME = "theme_settings"
        private const val KEY_THEME_TYPE = "theme_type"

        @Volatile
        private var instance: ThemeSettings? = null

        fun getInstance(context: Context): ThemeSettings {
            return instance ?: synchronized(this) {
                instance ?: ThemeSettings(context).also { instance = it }
            }
        }
    }
}
