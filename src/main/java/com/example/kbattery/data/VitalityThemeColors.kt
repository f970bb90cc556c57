/*
 * Holds a fixed light pink palette of Compose colors, grouped by role, where most base colors have
 * an on* partner named to match. Each value is its own literal, so repeated colors must be edited
 * at every name.
 */
package com.example.kbattery.data

import androidx.compose.ui.graphics.Color

object VitalityThemeColors {
    // Primary colors
    val primary = Color(0xFFFF7B9D)
    val onPrimary = Color(0xFFFFFFFF)
    val primaryContainer = Color(0xFFFFE4EC)
    val onPrimaryContainer = Color(0xFF8B1C3A)
    
    // Secondary colors
    val secondary = Color(0xFFFF9EB5)
    val onSecondary = Color(0xFF5A1A2E)
    val secondaryContainer = Color(0xFFFFD6E0)
    val onSecondaryContainer = Color(0xFF7D2842)
    
    // Tertiary colors
    val tertiary = Color(0xFFE8A4D8)
    val onTertiary = Color(0xFF4A1A3D)
    val tertiaryContainer = Color(0xFFF8D4EF)
    val onTertiaryContainer = Color(0xFF6B2D5A)
    
    // Background colors
    val background = Color(0xFFFFF5F7)
    val onBackground = Color(0xFF4A3F42)
    
    // Surface colors
    val surface = Color(0xFFFFFAFB)
    val onSurface = Color(0xFF4A3F42)
    val surfaceVariant = Color(0xFFFFE8ED)
    val onSurfaceVariant = Color(0xFF7A6B6F)
    
    // Outline
    val outline = Color(0xFFFFB8C9)
    val outlineVariant = Color(0xFFFFD6E0)
    
    // Error
    val error = Color(0xFFFF5252)
    val onError = Color(0xFFFFFFFF)
    val errorContainer = Color(0xFFFFDAD6)
    val onErrorContainer = Color(0xFF410002)
    
    // Vitality specific colors
    val gradientStart = Color(0xFFFF7B9D)
    val gradientEnd = Color(0xFFFFB8C9)
    val accentGlow = Color(0xFFFFC4D6)
    /**
     * Uses the same color channels as primary with a smaller alpha byte, so it is translucent;
     * glassBorder has the higher alpha of the two.
     */
    val glassBackground = Color(0x1AFF7B9D)
    val glassBorder = Color(0x40FF7B9D)
}
