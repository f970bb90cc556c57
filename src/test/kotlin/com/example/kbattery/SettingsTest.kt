/*
 * Tests theme, onboarding and background settings, plus ColorExtractor. The theme and onboarding
 * checks write through a singleton, reset it, and read again through getInstance to prove the
 * values persist. The background test feeds one-colour PNGs through content Uris into
 * setBackground, then follows the flags through toggling and clearing. ColorExtractor is tried on
 * 20x20 one-colour bitmaps, so every pixel it could read has the same colour.
 */
package com.example.kbattery

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.example.kbattery.data.BackgroundSettings
import com.example.kbattery.data.ColorExtractor
import com.example.kbattery.data.OnboardingPreferences
import com.example.kbattery.data.ThemeSettings
import com.example.kbattery.data.ThemeType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private fun solid(color: Int) = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * The PNG is written at quality 100 and is lossless, so setBackground decodes exactly the fill
     * colour.
     */
    private fun png(color: Int) = ByteArrayOutputStream().also { solid(color).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    @Test
    fun keepsTheThemeChoice() {
        // This writes an unknown theme name straight into the "theme_settings" prefs; mode 0 is
        // MODE_PRIVATE. commit writes synchronously, so the value is stored before the reset, and
        // the fresh instance must fall back to DEFAULT.
        context.getSharedPreferences("theme_settings", 0).edit().putString("theme_type", "NEON").commit()
        resetSingleton(ThemeSettings::class.java)
        val theme = ThemeSettings.getInstance(context)
        assertEquals(ThemeType.DEFAULT, theme.getCurrentThemeType())
        // DEFAULT follows the system flag passed in, and is dark only when that flag is true.
        assertTrue(theme.isDarkTheme(true) && !theme.isDarkTheme(false))

        theme.setTheme(ThemeType.TECH)
        resetSingleton(ThemeSettings::class.java)
        val reread = ThemeSettings.getInstance(context)
        assertEquals(ThemeType.TECH, reread.getCurrentThemeType())
        // Each theme is applied in turn with the system flag off, so only themes that are dark on
        // their own return true: DARK and TECH.
        val dark = ThemeType.values().associateWith { reread.setTheme(it); reread.isDarkTheme(false) }
        assertEquals(mapOf(ThemeType.DEFAULT to false, ThemeType.LIGHT to false, ThemeType.DARK to true,
            ThemeType.TECH to true, ThemeType.VITALITY to false, ThemeType.IOS to false), dark)
    }

    @Test
    fun keepsTheOnboardingFlag() {
        resetSingleton(OnboardingPreferences::class.java)
        val onboarding = OnboardingPreferences.getInstance(context)
        assertTrue(onboarding.shouldShowOnboarding.value)
        // The completed flag must survive a reset, and resetOnboarding must raise it again.
        onboarding.setOnboardingCompleted()
        resetSingleton(OnboardingPreferences::class.java)
        val reread = OnboardingPreferences.getInstance(context)
        assertFalse(reread.shouldShowOnboarding.value)
        reread.resetOnboarding()
        assertTrue(reread.shouldShowOnboarding.value)
    }

    @Test
    fun setsAndClearsTheBackground() = runBlocking {
        resetSingleton(BackgroundSettings::class.java)
        val background = BackgroundSettings.getInstance(context)
        // Enabling the background while no image is set must leave it disabled.
        background.toggleBackground(true)
        assertFalse(background.currentSettings.value.isBackgroundEnabled)

        // A dark blue image must give dark, enabled settings, a backgroundUri that is a local file
        // path, and an extracted primary colour.
        val dark = background.setBackground(contentUri(png(Color.rgb(20, 30, 90)))).getOrThrow()
        assertTrue(dark.isDarkTheme && dark.isBackgroundEnabled && background.hasBackground())
        assertTrue(File(dark.backgroundUri!!).exists())
        assertNotNull(dark.extractedPrimaryColor)
        // Setting a pale image over the dark one must give isDarkTheme false.
        assertFalse(background.setBackground(contentUri(png(Color.rgb(250, 240, 200)))).getOrThrow().isDarkTheme)

        background.toggleGlassEffect(false)
        assertFalse(background.currentSettings.value.isGlassEffectEnabled)
        // Turning the background off makes hasBackground false even though the image file remains.
        background.toggleBackground(false)
        assertFalse(background.hasBackground())
        // Clearing deletes the stored file and turns the glass effect back on.
        background.clearBackground()
        assertTrue(background.getBackgroundFile() == null && background.currentSettings.value.isGlassEffectEnabled)
        // After clearing, enabling alone cannot bring back a background.
        background.toggleBackground(true)
        assertFalse(background.hasBackground())
    }

    @Test
    fun extractsColorsFromDarkAndLightImages() {
        // The bitmap is erased a second time, so only (60, 30, 15) remains in it.
        val dark = solid(Color.rgb(200, 100, 50)).also { it.eraseColor(Color.rgb(60, 30, 15)) }
        val light = solid(Color.rgb(250, 240, 200))
        assertTrue(ColorExtractor.isDarkImage(dark))
        assertFalse(ColorExtractor.isDarkImage(light))

        val colors = ColorExtractor.extractColors(solid(Color.rgb(200, 100, 50)))
        assertEquals(Color.rgb(200, 100, 50), colors.primary.toArgb())
        // The expected secondary is each primary channel times 0.8: 200→160, 100→80, 50→40.
        assertEquals(Color.rgb(160, 80, 40), colors.secondary.toArgb())
        // The extracted background is black for a dark image and white for a light one.
        assertEquals(Color.BLACK, ColorExtractor.extractColors(dark).background.toArgb())
        assertEquals(Color.WHITE, ColorExtractor.extractColors(light).background.toArgb())

        // Material schemes use a fixed background for each brightness. With a light image,
        // onPrimary must be black.
        assertEquals(0xFF121212.toInt(), ColorExtractor.generateMaterialColors(dark).background.toArgb())
        val lightScheme = ColorExtractor.generateMaterialColors(light)
        assertEquals(0xFFFEF7FF.toInt(), lightScheme.background.toArgb())
        assertEquals(Color.BLACK, lightScheme.onPrimary.toArgb())
    }
}
