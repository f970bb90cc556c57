/*
 * Defines a fixed light palette as Compose Color constants in one stateless object. Its first 24
 * fields share their names with the MaterialColorScheme parameters; the gradient and glass fields
 * have no match there.
 */
package com.example.kbattery.data

import androidx.compose.ui.graphics.Color

object IOSThemeColors {
    val primary = Color(0xFF007AFF)
    val onPrimary = Color.White
    val primaryContainer = Color(0xFFD1E4FF)
    val onPrimaryContainer = Color(0xFF001D36)
    
    val secondary = Color(0xFF6B7280)
    val onSecondary = Color.White
    val secondaryContainer = Color(0xFFE5E7EB)
    val onSecondaryContainer = Color(0xFF1F2937)
    
    val tertiary = Color(0xFF34C759)
    val onTertiary = Color.White
    val tertiaryContainer = Color(0xFFC8E6C9)
    val onTertiaryContainer = Color(0xFF1B5E20)
    
    val background = Color(0xFFFFFFFF)
    val onBackground = Color(0xFF1C1C1E)
    
    val surface = Color(0xFFF2F2F7)
    val onSurface = Color(0xFF1C1C1E)
    val surfaceVariant = Color(0xFFE5E5EA)
    val onSurfaceVariant = Color(0xFF3C3C43)
    
    val outline = Color(0xFFC7C7CC)
    val outlineVariant = Color(0xFFE5E5EA)
    
    val error = Color(0xFFFF3B30)
    val onError = Color.White
    val errorContainer = Color(0xFFFFDAD6)
    val onErrorContainer = Color(0xFF410002)
    
    val gradientStart = Color(0xFF007AFF)
    val gradientEnd = Color(0xFF5856D6)
    val accentGlow = Color(0xFF34C759)
    
    /**
     * Compose reads these Longs as ARGB, so the glass pair reuse the RGB of primary with a leading
     * alpha below 0xFF, unlike the opaque colors above.
     */
    val glassBackground = Color(0x1A007AFF)
    val glassBorder = Color(0x40007AFF)
}
