package com.example.kbattery

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** A game in the enhancement library, with its enhancement features. */
data class ImportedGame(
    val packageName: String,
    val appName: String,
    val sizeLabel: String,
    val features: List<FeatureItem>
)

/** One enhancement of a game; key is what the launch and rollback scripts test. */
data class FeatureItem(
    val key: String,
    val name: String,
    val enabled: Boolean
)

/** The features that the scripts know, keyed, with their names. */
private val enhancementFeatures = listOf(
    "game_driver_switch" to "游戏驱动控制",
    "monster_plus" to "Monster Plus Mode",
    "compile_boot" to "加速编译",
    "touch_boost" to "触控提升",
    "game_network_boost" to "游戏联网加速",
    "visual_enhancement" to "画面增强"
)

/** Where a game's feature switch is saved. */
fun featurePrefKey(packageName: String, key: String): String = "feature_${packageName}_$key"

/** A game with its APK's size and its features, each on as saved. */
fun createImportedGame(packageManager: PackageManager, packageName: String, appName: String, prefs: SharedPreferences): ImportedGame {
    val bytes = runCatching { File(packageManager.getApplicationInfo(packageName, 0).sourceDir).length() }.getOrDefault(0L)
    val sizeLabel = if (bytes > 0) String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024)) else "未知大小"
    return ImportedGame(packageName, appName, sizeLabel, enhancementFeatures.map { (key, name) ->
        FeatureItem(key, name, prefs.getBoolean(featurePrefKey(packageName, key), false))
    })
}

/** The installed games whose packages are in the saved imported set. */
suspend fun loadImportedGames(
    packageManager: PackageManager,
    installedGames: List<InstalledGameCandidate>,
    prefs: SharedPreferences
): List<ImportedGame> = withContext(Dispatchers.IO) {
    val imported = prefs.getStringSet("imported_packages", emptySet()) ?: emptySet()
    installedGames.filter { it.packageName in imported }
        .map { createImportedGame(packageManager, it.packageName, it.appName, prefs) }
}

/** A package's icon, read off the main thread; null for one without an icon. */
internal suspend fun appIcon(packageManager: PackageManager, packageName: String): Bitmap? = withContext(Dispatchers.IO) {
    runCatching { packageManager.getApplicationIcon(packageName).toBitmap() }.getOrNull()
}

/** The app's icon into iconState; an app without one keeps the placeholder. */
suspend fun loadAppIcon(packageManager: PackageManager, app: InstalledGameCandidate, iconState: MutableState<ImageBitmap?>) {
    iconState.value = appIcon(packageManager, app.packageName)?.asImageBitmap()
}

/** An installed app in the import dialog: icon, name and package. */
@Composable
fun GameCardContent(iconState: MutableState<ImageBitmap?>, app: InstalledGameCandidate) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val iconModifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
        iconState.value?.let { Image(it, contentDescription = null, modifier = iconModifier) }
            ?: Box(iconModifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)))
        Column {
            Text(app.appName, fontWeight = FontWeight.SemiBold)
            Text(app.packageName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A feature's name and its switch; the switch saves the game's feature like its card does. */
@Composable
fun FeatureToggleContent(
    enabled: Boolean,
    game: ImportedGame,
    feature: FeatureItem,
    prefs: SharedPreferences,
    importedGames: MutableState<List<ImportedGame>>
) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(feature.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium)
        Switch(checked = enabled, onCheckedChange = { checked ->
            importedGames.value = importedGames.value.map { g ->
                if (g.packageName == game.packageName) {
                    g.copy(features = g.features.map { f -> if (f.key == feature.key) f.copy(enabled = checked) else f })
                } else g
            }
            prefs.edit().putBoolean(featurePrefKey(game.packageName, feature.key), checked).apply()
        })
    }
}

/** The features that a running game was started with. */
@Composable
fun EnabledFeaturesContent(enabledFeatures: List<FeatureItem>) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("已启用的增强", fontWeight = FontWeight.Bold)
        enabledFeatures.forEach { feature ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.primary)
                Text(feature.name, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Runs a script through Shizuku's sh off the main thread; a failure is only logged. */
fun executeShizukuCommand(scope: CoroutineScope, script: String) {
    scope.launch(Dispatchers.IO) {
        runCatching { shizukuShell(script) }.onFailure { it.printStackTrace() }
    }
}

private const val ENHANCEMENT_CHANNEL_ID = "game_enhancement"

/** A notification on the app's own channel. */
fun showEnhancementNotification(context: Context, title: String, text: String) {
    val manager = context.getSystemService(NotificationManager::class.java)!!
    manager.createNotificationChannel(NotificationChannel(ENHANCEMENT_CHANNEL_ID, "游戏增强", NotificationManager.IMPORTANCE_DEFAULT))
    val notification = NotificationCompat.Builder(context, ENHANCEMENT_CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_info)
        .setContentTitle(title)
        .setContentText(text)
        .setAutoCancel(true)
        .build()
    manager.notify(title.hashCode(), notification)
}
