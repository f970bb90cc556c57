/*
 * Keeps one process-wide background configuration, persisted in SharedPreferences: an image file
 * copied into app storage, three colours derived from it, and on/off flags. The constructor reads
 * the stored values into a Compose state. Every change goes through saveSettings, which writes the
 * preferences and then replaces that state, so observers see what was stored. setBackground runs
 * on the IO dispatcher and copies and decodes the picked image before saving. The other mutators
 * copy the current state and change one field.
 */
package com.example.kbattery.data

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.edit
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 背景设置管理类
 * 使用 SharedPreferences 持久化存储背景图片和主题色
 */
class BackgroundSettings private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * Stored as the application context, which lives as long as the process; every file below
     * resolves under its filesDir.
     */
    private val appContext: Context = context.applicationContext

    // 响应式状态
    val currentSettings = mutableStateOf(loadSettings())

    /**
     * Colours are stored as ARGB ints with 0 meaning absent, so a stored 0 (fully transparent
     * black) reads back as null. Missing keys fall back to the same defaults as
     * BackgroundSettingsData, for example glass effect true.
     */
    private fun loadSettings(): BackgroundSettingsData {
        return BackgroundSettingsData(
            backgroundUri = prefs.getString(KEY_BACKGROUND_URI, null),
            isBackgroundEnabled = prefs.getBoolean(KEY_IS_ENABLED, false),
            extractedPrimaryColor = prefs.getInt(KEY_PRIMARY_COLOR, 0).takeIf { it != 0 },
            extractedSecondaryColor = prefs.getInt(KEY_SECONDARY_COLOR, 0).takeIf { it != 0 },
            extractedTertiaryColor = prefs.getInt(KEY_TERTIARY_COLOR, 0).takeIf { it != 0 },
            isDarkTheme = prefs.getBoolean(KEY_IS_DARK_THEME, false),
            isGlassEffectEnabled = prefs.getBoolean(KEY_GLASS_EFFECT, true)
        )
    }

    /**
     * Writes all fields in one edit block, which applies asynchronously by default. Null colours
     * remove their keys rather than storing 0, which matches the 0-as-absent rule in loadSettings.
     */
    private fun saveSettings(settings: BackgroundSettingsData) {
        prefs.edit {
            putString(KEY_BACKGROUND_URI, settings.backgroundUri)
            putBoolean(KEY_IS_ENABLED, settings.isBackgroundEnabled)
            settings.extractedPrimaryColor?.let { putInt(KEY_PRIMARY_COLOR, it) }
                ?: remove(KEY_PRIMARY_COLOR)
            settings.extractedSecondaryColor?.let { putInt(KEY_SECONDARY_COLOR, it) }
                ?: remove(KEY_SECONDARY_COLOR)
            settings.extractedTertiaryColor?.let { putInt(KEY_TERTIARY_COLOR, it) }
                ?: remove(KEY_TERTIARY_COLOR)
            putBoolean(KEY_IS_DARK_THEME, settings.isDarkTheme)
            putBoolean(KEY_GLASS_EFFECT, settings.isGlassEffectEnabled)
        }

        // The Compose state is replaced only after the edit, so anything reading currentSettings
        // sees values already in the preferences.
        currentSettings.value = settings
    }

    /**
     * 设置背景图片
     * 将图片复制到应用内部存储以确保持久化
     */
    suspend fun setBackground(uri: Uri): Result<BackgroundSettingsData> = withContext(Dispatchers.IO) {
        // An exception from opening, copying, decoding or colour extraction becomes a failure
        // result, and the stored preferences stay unchanged.
        try {
            // 将图片保存到内部存储
            val inputStream = appContext.contentResolver.openInputStream(uri)
                ?: return@withContext Result.failure(Exception("无法打开图片"))

            // The image is copied into app storage so it stays readable after access to the source
            // Uri ends. The copy goes to a side file that replaces the same background file only
            // once it has been decoded.
            val backgroundFile = File(appContext.filesDir, BACKGROUND_FILE_NAME)
            val copiedFile = File(appContext.filesDir, "$BACKGROUND_FILE_NAME.new")
            inputStream.use { input ->
                FileOutputStream(copiedFile).use { output ->
                    input.copyTo(output)
                }
            }

            // 读取保存的图片
            val bitmap = BitmapFactory.decodeFile(copiedFile.absolutePath)

            // 提取颜色
            val extractedColors = ColorExtractor.extractColors(bitmap)
            val isDark = ColorExtractor.isDarkImage(bitmap)
            copiedFile.renameTo(backgroundFile)

            // 保存设置
            val newSettings = BackgroundSettingsData(
                backgroundUri = backgroundFile.absolutePath,
                isBackgroundEnabled = true,
                extractedPrimaryColor = extractedColors.primary.toArgb(),
                extractedSecondaryColor = extractedColors.secondary.toArgb(),
                extractedTertiaryColor = extractedColors.tertiary.toArgb(),
                isDarkTheme = isDark
            )

            // backgroundUri holds the internal file path, not the picked Uri. isGlassEffectEnabled
            // is not copied from the current settings, so it resets to its default of true.
            saveSettings(newSettings)
            Result.success(newSettings)

        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 清除背景图片
     */
    fun clearBackground() {
        // Deletes the copied image if present, then resets every field to its default. The colour
        // keys are removed and the glass effect returns to true.
        val backgroundFile = File(appContext.filesDir, BACKGROUND_FILE_NAME)
        if (backgroundFile.exists()) {
            backgroundFile.delete()
        }

        val newSettings = BackgroundSettingsData()
        saveSettings(newSettings)
    }

    /**
     * 切换背景启用状态
     */
    fun toggleBackground(enabled: Boolean) {
        val current = currentSettings.value
        // 只有当有背景图片时才允许启用
        if (enabled && current.backgroundUri == null) return
        // Disabling is always allowed; the file and colours stay, so re-enabling needs no new
        // image.
        val newSettings = current.copy(isBackgroundEnabled = enabled)
        saveSettings(newSettings)
    }

    /**
     * 切换毛玻璃效果
     */
    fun toggleGlassEffect(enabled: Boolean) {
        // Changes only the glass flag and, unlike toggleBackground, has no precondition.
        val current = currentSettings.value
        val newSettings = current.copy(isGlassEffectEnabled = enabled)
        saveSettings(newSettings)
    }

    /**
     * 获取背景图片文件
     */
    fun getBackgroundFile(): File? {
        // Checks the disk directly, independent of the stored settings.
        val file = File(appContext.filesDir, BACKGROUND_FILE_NAME)
        return if (file.exists()) file else null
    }

    /**
     * 获取背景图片 Bitmap
     */
    fun getBackgroundBitmap(): Bitmap? {
        val file = getBackgroundFile() ?: return null
        // Decodes a new Bitmap on every call, on the caller's thread; the result is null when the
        // file is missing or undecodable.
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    /**
     * 检查是否有背景图片
     */
    fun hasBackground(): Boolean {
        // All three must hold. For example, if the file is deleted while the settings say enabled,
        // the result is false.
        return currentSettings.value.isBackgroundEnabled &&
                currentSettings.value.backgroundUri != null &&
                File(appContext.filesDir, BACKGROUND_FILE_NAME).exists()
    }

    companion object {
        private const val PREF_NAME = "background_settings"
        private const val KEY_BACKGROUND_URI = "background_uri"
        private const val KEY_IS_ENABLED = "is_enabled"
        private const val KEY_PRIMARY_COLOR = "primary_color"
        private const val KEY_SECONDARY_COLOR = "secondary_color"
        private const val KEY_TERTIARY_COLOR = "tertiary_color"
        private const val KEY_IS_DARK_THEME = "is_dark_theme"
        private const val KEY_GLASS_EFFECT = "glass_effect_enabled"
        /**
         * Every path in this class uses this one name, so there is a single background slot.
         */
        private const val BACKGROUND_FILE_NAME = "custom_background.jpg"

        /**
         * Volatile makes a published instance visible to other threads without taking the lock.
         */
        @Volatile
        private var instance: BackgroundSettings? = null

        /**
         * The second null check inside synchronized stops two racing callers from each building an
         * instance. The first caller's context opens the preferences.
         */
        fun getInstance(context: Context): BackgroundSettings {
            return instance ?: synchronized(this) {
                instance ?: BackgroundSettings(context).also { instance = it }
            }
        }
    }
}
