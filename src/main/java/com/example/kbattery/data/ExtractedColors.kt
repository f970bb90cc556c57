/*
 * Holds the five Compose colors that ColorExtractor.extractColors derives from a bitmap.
 */
package com.example.kbattery.data

import androidx.compose.ui.graphics.Color

data class ExtractedColors(
    val primary: Color,
    val secondary: Color,
    val tertiary: Color,
    val background: Color,
    val surface: Color
)
