/*
 * Builds the Library tab as one lazy list: a LibraryCardItem, a LibraryCard of tweaks, a header
 * row with module import and creation, and one row per saved module. All UI state lives here as
 * remembered MutableStates and is handed to the builders for the rows, cards and buttons. The
 * three dialogs at the end read those same states, so setting a flag such as showCompileDialog or
 * showCommandOutput brings up the matching dialog on the next recomposition. Switch flags start
 * from the library_settings preferences. The module count comes from the ModulePreferences
 * instance's modules state.
 */
package com.example.kbattery

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.kbattery.data.BackgroundSettings
import com.example.kbattery.data.ModulePreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The Library tab's own settings: the switches' saved flags. */
internal const val LIBRARY_PREFS = "library_settings"

/**
 * The Library tab: game enhancement rows, the system tweak cards, the imported modules with the
 * import and new-module actions, and the dialog that shows a command's output.
 */
@Composable
fun LibraryScreen(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues,
    shizukuActivated: Boolean,
    shizukuPermission: Boolean,
    onNavigateToCreateModule: () -> Unit,
    onNavigateToEnhancements: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one SharedPreferences handle across recompositions instead of fetching it on
    // every pass.
    val prefs = remember { context.getSharedPreferences(LIBRARY_PREFS, Context.MODE_PRIVATE) }
    // This same instance supplies the row count below and is passed to both the import coroutine
    // and the module rows.
    val modulePreferences = remember { ModulePreferences.getInstance(context) }
    val backgroundSettings = remember { BackgroundSettings.getInstance(context) }
    // see-through cards only over a background image with the glass effect on
    val cardBackgroundAlpha =
        if (backgroundSettings.hasBackground() && backgroundSettings.currentSettings.value.isGlassEffectEnabled) 0.6f else 1f

    // Each switch state is read from prefs only on the first composition. After that the state
    // drives the UI, so a writer must update both, as benchmarkModeContent does.
    val benchmarkEnabled = remember { mutableStateOf(prefs.getBoolean(KEY_BENCHMARK_MODE_ENABLED, false)) }
    val animationOptimizationEnabled =
        remember { mutableStateOf(prefs.getBoolean(AnimationOptimizationUtils.KEY_ANIMATION_OPTIMIZATION_ENABLED, false)) }
    // The key is a string literal here. Any code that reads or writes this flag must use exactly
    // the same string.
    val blueOceanBatteryEnabled = remember { mutableStateOf(prefs.getBoolean("battery_module_enabled", false)) }
    val isInstallingApk = remember { mutableStateOf(false) }
    // Handed to LibraryCard as showCompileDialogState. Within this function it is only read by the
    // compile dialog below and cleared when that dialog is dismissed.
    val showCompileDialog = remember { mutableStateOf(false) }
    // The title, content and visibility of the command-output dialog are passed to the module rows
    // and to SystemCompileButton. The last dialog only reads them.
    val commandOutputTitle = remember { mutableStateOf("") }
    val commandOutputContent = remember { mutableStateOf("") }
    val showCommandOutput = remember { mutableStateOf(false) }
    val isImporting = remember { mutableStateOf(false) }
    // The compile states are created here rather than inside a dialog, so their values stay put
    // while the progress dialog is closed and opened again.
    val showCompileProgress = remember { mutableStateOf(false) }
    val isCompileRunning = remember { mutableStateOf(false) }
    val compileProgress = remember { mutableStateOf(0f) }
    val compileCurrentApp = remember { mutableStateOf("") }
    val compileCompiledApps = remember { mutableStateOf(0) }
    val compileStatusText = remember { mutableStateOf("") }
    val compileTotalApps = remember { mutableStateOf(0) }
    val compileOutputList = remember { mutableStateOf(emptyList<String>()) }
    // the system compile's lines are what the command-output dialog shows next
    LaunchedEffect(compileOutputList.value) {
        // An empty list is skipped, so the initial empty state does not wipe out output that a
        // module command left in the dialog. For example, the lines [a, b] become "a\nb".
        if (compileOutputList.value.isNotEmpty()) commandOutputContent.value = compileOutputList.value.joinToString("\n")
    }
    // A cancelled pick gives a null uri and is ignored, so isImporting stays false and the button
    // stays enabled.
    val pickModuleZip = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The flag is set on the main thread before the IO work starts, so the spinner appears
            // and the import button disables at once. The same state is passed to
            // importModuleFromPicker.
            isImporting.value = true
            // Dispatchers.IO keeps reading the picked file off the main thread. The coroutine
            // belongs to rememberCoroutineScope, so it is cancelled if this screen leaves
            // composition.
            scope.launch(Dispatchers.IO) { importModuleFromPicker(context, uri, isImporting, modulePreferences) }
        }
    }

    val colors = MaterialTheme.colorScheme
    // A new LibraryCardItem is built on each recomposition with the current colours, alpha and
    // Shizuku flags, then invoked as the first list item.
    val libraryCardItem = LibraryCardItem(
        sectionTitleColor = colors.primary,
        cardContainerColor = colors.surfaceVariant.copy(alpha = cardBackgroundAlpha),
        cardBackgroundAlpha = cardBackgroundAlpha,
        dividerColor = colors.outlineVariant,
        shizukuActivated = shizukuActivated,
        shizukuPermission = shizukuPermission,
        context = context,
        onEnhancementLibraryClick = onNavigateToEnhancements,
        benchmarkEnabled = benchmarkEnabled,
        prefs = prefs,
        checkedSwitchTrackColor = colors.primary,
        uncheckedSwitchThumbColor = colors.outline,
        switchTrackColor = colors.surfaceVariant,
        iconTintColor = colors.primary
    )
    // The rows get the modules state object itself rather than a copied list, along with the
    // output-dialog states they share with the system compile.
    val moduleRow = LibraryModuleItemContent(
        shizukuActivated, shizukuPermission, context, modulePreferences,
        commandOutputTitle, commandOutputContent, showCommandOutput, cardBackgroundAlpha, modulePreferences.modules
    )

    // contentPadding puts paddingValues inside the list, so items can scroll through the padded
    // area instead of being cut off at its edge.
    LazyColumn(modifier = modifier, contentPadding = paddingValues) {
        item { with(libraryCardItem) { invoke() } }
        item {
            Column {
                LibraryCard(
                    cardBackgroundAlpha = cardBackgroundAlpha,
                    dividerColor = colors.outlineVariant,
                    iconTintColor = colors.primary,
                    prefs = prefs,
                    context = context,
                    progressIndicatorColor = colors.primary,
                    switchTrackColor = colors.surfaceVariant,
                    checkedSwitchTrackColor = colors.primary,
                    uncheckedSwitchThumbColor = colors.outline,
                    showCompileDialogState = showCompileDialog,
                    shizukuActivated = shizukuActivated,
                    shizukuPermission = shizukuPermission,
                    isInstallingApkState = isInstallingApk,
                    blueOceanBatteryEnabledState = blueOceanBatteryEnabled,
                    animationOptimizationEnabledState = animationOptimizationEnabled
                )
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "模块", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium,
                    color = colors.primary, fontWeight = FontWeight.Bold
                )
                // The spinner and the disabled import button both follow isImporting, so this row
                // cannot start a second import while one is still marked as running.
                if (isImporting.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                // The MIME type passed to launch is the filter GetContent hands to the system
                // picker.
                TextButton(onClick = { pickModuleZip.launch("application/zip") }, enabled = !isImporting.value) {
                    Icon(Icons.Default.FileOpen, contentDescription = null)
                    Text("导入模块")
                }
                TextButton(onClick = onNavigateToCreateModule) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Text("新建模块")
                }
            }
        }
        // The size is read from modules.value during composition, so adding or removing a module
        // recomposes the list with the new count.
        items(modulePreferences.modules.value.size) { index -> with(moduleRow) { invoke(index) } }
    }

    // StartCompileButton and SystemCompileButton are builders that return composable lambdas,
    // which the trailing () invokes inside each slot.
    if (showCompileDialog.value) {
        AlertDialog(
            onDismissRequest = { showCompileDialog.value = false },
            title = { Text("编译应用") },
            text = { Text("开始编译：逐个编译已安装的应用。\n系统编译：运行系统的后台优化任务。") },
            confirmButton = {
                StartCompileButton(
                    showCompileDialog, showCompileProgress, isCompileRunning, compileProgress,
                    compileCompiledApps, compileStatusText, compileTotalApps, compileCurrentApp
                )()
            },
            dismissButton = { SystemCompileButton(showCompileDialog, compileOutputList, commandOutputTitle, showCommandOutput, context)() }
        )
    }

    if (showCompileProgress.value) {
        AlertDialog(
            // the compile goes on without its dialog; starting it again attaches to it
            onDismissRequest = { showCompileProgress.value = false },
            title = { Text("编译应用") },
            text = { LibraryCompileColumnContent(compileProgress, compileCompiledApps, compileTotalApps, compileStatusText, compileCurrentApp)() },
            confirmButton = LibraryScreenCompileButton(showCompileProgress, compileProgress, compileStatusText).content
        )
    }

    // The text scrolls on its own, so long command output cannot push the dialog's button out of
    // reach.
    if (showCommandOutput.value) {
        AlertDialog(
            onDismissRequest = { showCommandOutput.value = false },
            title = { Text(commandOutputTitle.value) },
            text = { Text(commandOutputContent.value, modifier = Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = { LibraryCommandOutputButton(showCommandOutput)() }
        )
    }
}
