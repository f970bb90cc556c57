/*
 * Publishes loaded results into shared state: installed candidates, imported games rebuilt from
 * them, and the persisted running-package set, or an empty set when none is stored.
 */
package com.example.kbattery

import android.content.SharedPreferences
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState

/**
 * 完成加载：设置安装、导入、运行列表
 */
suspend fun finishLoadingLists(
    distinctGames: List<InstalledGameCandidate>,
    packageManager: PackageManager,
    prefs: SharedPreferences,
    installedGames: MutableState<List<InstalledGameCandidate>>,
    importedGames: MutableState<List<ImportedGame>>,
    runningPackages: MutableState<Set<String>>
) {
    installedGames.value = distinctGames
    // Imported games are built from the same candidate list that was just published.
    importedGames.value = loadImportedGames(packageManager, distinctGames, prefs)
    runningPackages.value = prefs.getStringSet("running_packages", emptySet()) ?: emptySet()
}
