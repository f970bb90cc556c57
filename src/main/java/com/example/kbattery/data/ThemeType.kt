package com.example.kbattery.data

/**
 * Names are persisted as strings, so renaming one resets that saved preference.
 */
enum class ThemeType {
    DEFAULT,        // 默认主题
    LIGHT,          // 浅色主题
    DARK,           // 深色主题
    TECH,           // 科技主题
    VITALITY,       // 活力主题
    IOS             // iOS风格主题
}
