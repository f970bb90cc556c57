package com.example.kbattery.data

/**
 * 背景壁纸数据
 */
data class BackgroundSettingsData(
    val backgroundUri: String? = null,
    val isBackgroundEnabled: Boolean = false,
    val extractedPrimaryColor: Int? = null,
    val extractedSecondaryColor: Int? = null,
    val extractedTertiaryColor: Int? = null,
    val isDarkTheme: Boolean = false,
    val isGlassEffectEnabled: Boolean = true  // 玻璃效果默认开启
)
