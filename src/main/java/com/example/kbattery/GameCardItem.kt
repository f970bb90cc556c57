/*
 * Renders one tappable card for an installed candidate in a lazy list, and imports the tapped app
 * into the enhanced library. Each item finds its candidate by index and loads its icon
 * asynchronously into remembered state. A click records the package in the persisted
 * "imported_packages" set and in the shared importedGames state. It then closes the import dialog
 * and clears its query.
 */
package com.example.kbattery

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap

/**
 * 安装游戏候选列表中的单个卡片
 */
class GameCardItem(
    private val filteredInstalledGames: List<InstalledGameCandidate>,
    private val packageManager: PackageManager,
    private val gameCardShape: RoundedCornerShape,
    private val prefs: SharedPreferences,
    private val context: Context,
    private val importedGames: MutableState<List<ImportedGame>>,
    private val showImportDialog: MutableState<Boolean>,
    private val importQuery: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        // An out-of-range index renders nothing instead of throwing.
        val app = filteredInstalledGames.getOrNull(index) ?: return
        // The icon stays null until loaded and is remembered so that recomposition keeps it.
        val appIconBitmapState = remember { mutableStateOf<ImageBitmap?>(null) }

        // Keyed on the package name, so the icon reloads only when this slot shows a different
        // app.
        LaunchedEffect(app.packageName) {
            loadAppIcon(packageManager, app, appIconBitmapState)
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clip(gameCardShape)
                .clickable {
                    importGame(app)
                },
            shape = gameCardShape,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
            )
        ) {
            GameCardContent(appIconBitmapState, app)
        }
    }

    private fun importGame(app: InstalledGameCandidate) {
        val pkg = app.packageName
        // The duplicate check reads the in-memory list, not prefs; a duplicate only shows a toast.
        if (!importedGames.value.any { it.packageName == pkg }) {
            // Copied into a new mutable set because the set returned by SharedPreferences must not
            // be modified in place.
            val newImported = (prefs.getStringSet("imported_packages", emptySet())
                ?: emptySet()).toMutableSet()
            newImported.add(pkg)
            prefs.edit().putStringSet("imported_packages", newImported).apply()

            // Assigns a new list instead of mutating the old one, so Compose observers see the
            // change.
            importedGames.value = importedGames.value + createImportedGame(
                packageManager, pkg, app.appName, prefs
            )
            Toast.makeText(context, "已导入：${app.appName}", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "该游戏已在增强库中", Toast.LENGTH_SHORT).show()
        }
        // Runs in both branches: the dialog closes and the search resets whether or not anything
        // was imported.
        showImportDialog.value = false
        importQuery.value = ""
    }
}
