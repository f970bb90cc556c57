package com.example.kbattery

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The game enhancement library's own settings: imported and running games, their features. */
internal const val ENHANCEMENT_PREFS = "game_enhancement"

/**
 * The game enhancement library: the imported games as cards (one expanded at a time), an import
 * dialog that searches the installed apps, and a back action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnhancementLibraryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val packageManager = context.packageManager
    val prefs = remember { context.getSharedPreferences(ENHANCEMENT_PREFS, Context.MODE_PRIVATE) }
    val installedGames = remember { mutableStateOf(emptyList<InstalledGameCandidate>()) }
    val importedGames = remember { mutableStateOf(emptyList<ImportedGame>()) }
    val runningPackages = remember { mutableStateOf(emptySet<String>()) }
    val expandedGamePackage = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(true) }
    val totalGamesCount = remember { mutableStateOf(0) }
    val loadingProgress = remember { mutableStateOf(0f) }
    val showImportDialog = remember { mutableStateOf(false) }
    val importQuery = remember { mutableStateOf("") }

    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            val apps = packageManager.getInstalledApplications(0).filter { it.flags and ApplicationInfo.FLAG_SYSTEM == 0 }
            startLoading(apps.size, totalGamesCount, loadingProgress)
            val candidates = apps.mapIndexed { index, app ->
                InstalledGameCandidate(app.packageName, app.loadLabel(packageManager).toString())
                    .also { updateLoadingProgress(index, apps.size, loadingProgress) }
            }
            val distinctGames = candidates.distinctBy { it.packageName }.sortedWith(AppNameComparator())
            finishLoadingLists(distinctGames, packageManager, prefs, installedGames, importedGames, runningPackages)
        }
        isLoading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("增强库") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
                actions = {
                    IconButton(onClick = { showImportDialog.value = true }) { Icon(Icons.Default.Add, contentDescription = "导入游戏") }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            if (isLoading.value) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        LinearProgressIndicator(progress = { loadingProgress.value }, modifier = Modifier.fillMaxWidth())
                        Text("正在读取已安装的应用（${totalGamesCount.value}）", style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else if (importedGames.value.isEmpty()) {
                item { Text("增强库里还没有游戏，点右上角的 + 导入", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            items(importedGames.value.size) { index ->
                val game = importedGames.value[index]
                val iconState = remember(game.packageName) { mutableStateOf<Bitmap?>(null) }
                val showDeleteDialog = remember(game.packageName) { mutableStateOf(false) }
                LaunchedEffect(game.packageName) { iconState.value = appIcon(packageManager, game.packageName) }
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
                ) {
                    EnhancementLibraryCardContent(
                        expandedGamePackage.value == game.packageName, game, expandedGamePackage, iconState, showDeleteDialog,
                        game.packageName in runningPackages.value, scope, prefs, packageManager, context, importedGames, runningPackages
                    )(this)
                }
                if (showDeleteDialog.value) {
                    AlertDialog(
                        onDismissRequest = { showDeleteDialog.value = false },
                        title = { Text("移除游戏") },
                        text = { Text("从增强库中移除 ${game.appName}？") },
                        confirmButton = {
                            TextButton(onClick = {
                                showDeleteDialog.value = false
                                importedGames.value = importedGames.value.filter { it.packageName != game.packageName }
                                val imported = prefs.getStringSet("imported_packages", emptySet()).orEmpty() - game.packageName
                                prefs.edit().putStringSet("imported_packages", imported).apply()
                            }) { Text("移除") }
                        },
                        dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("取消") } }
                    )
                }
            }
        }
    }

    if (showImportDialog.value) {
        val query = importQuery.value.trim()
        val filtered = installedGames.value.filter {
            it.appName.contains(query, ignoreCase = true) || it.packageName.contains(query, ignoreCase = true)
        }
        val gameCardItem = GameCardItem(
            filtered, packageManager, RoundedCornerShape(12.dp), prefs, context, importedGames, showImportDialog, importQuery
        )
        AlertDialog(
            onDismissRequest = { showImportDialog.value = false },
            title = { Text("导入游戏") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = importQuery.value,
                        onValueChange = { importQuery.value = it },
                        label = { Text("搜索应用") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(filtered.size) { index -> with(gameCardItem) { Item(index) } }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showImportDialog.value = false }) { Text("取消") } }
        )
    }
}
