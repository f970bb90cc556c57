/*
 * Wraps the selected ThemeType in a data class whose equality follows that type.
 */
package com.example.kbattery.data

data class ThemeSettingsData(
    val themeType: ThemeType = ThemeType.DEFAULT
)
