/*
 * Holds a fixed dark palette of Compose colors, grouped by role, where most base colors have an
 * on* partner named to match. Every value is a separate literal, so a color repeated under several
 * names must be changed at each name.
 */
package com.example.kbattery.data

import androidx.compose.ui.graphics.Color

object TechThemeColors {
    // Primary colors
    val primary = Color(0xFF00D4FF)          // Electric Blue
    val onPrimary = Color(0xFF001F2B)
    val primaryContainer = Color(0xFF003D52)
    val onPrimaryContainer = Color(0xFFB3F0FF)
    
    // Secondary colors  
    val secondary = Color(0xFFB829F7)        // Tech Purple
    val onSecondary = Color(0xFFFFFFFF)
    val secondaryContainer = Color(0xFF4A0D6B)
    val onSecondaryContainer = Color(0xFFEAB8FF)
    
    // Tertiary colors
    val tertiary = Color(0xFF00FFB3)
    val onTertiary = Color(0xFF00291C)
    val tertiaryContainer = Color(0xFF005238)
    val onTertiaryContainer = Color(0xFFB3FFE0)
    
    // Background colors
    val background = Color(0xFF0A0A0F)       // Deep Tech Dark
    val onBackground = Color(0xFFE0E0E8)
    
    // Surface colors
    val surface = Color(0xFF12121A)
    val onSurface = Color(0xFFE0E0E8)
    val surfaceVariant = Color(0xFF1E1E2E)
    val onSurfaceVariant = Color(0xFFB0B0C0)
    
    // Outline
    val outline = Color(0xFF00D4FF)
    val outlineVariant = Color(0xFF2A2A3A)
    
    // Error
    val error = Color(0xFFFF3366)
    val onError = Color(0xFFFFFFFF)
    val errorContainer = Color(0xFF5C0014)
    val onErrorContainer = Color(0xFFFFB3C1)
    
    // Special tech colors
    val gradientStart = Color(0xFF00D4FF)
    val gradientEnd = Color(0xFFB829F7)
    val accentGlow = Color(0xFF00FFB3)
    /**
     * Uses the same color channels as primary with a smaller alpha byte, so it is translucent;
     * glassBorder has the higher alpha of the two.
     */
    val glassBackground = Color(0x1A00D4FF)
    val glassBorder = Color(0x4000D4FF)
}
