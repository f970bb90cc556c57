/*
 * Imports a module from a picked zip and reports the outcome. ModuleImporter.importFromZip is
 * called with no dispatcher switch here. The result is then applied on the main thread: the module
 * is stored unless its id already exists, a toast shows the message, and the importing flag is
 * cleared.
 */
package com.example.kbattery

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences
import com.example.kbattery.utils.ModuleImporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importModuleFromPicker(
    context: Context,
    uri: Uri,
    isImporting: MutableState<Boolean>,
    modulePreferences: ModulePreferences,
) {
    val result = ModuleImporter.importFromZip(context, uri)

    // Applying on Main keeps the Toast and the Compose state write on the UI thread.
    withContext(Dispatchers.Main) {
        applyImportResult(result, isImporting, modulePreferences, context)
    }
}

/**
 * Adds an imported module unless its id is taken, toasts the outcome, and ends the import.
 */
internal suspend fun applyImportResult(
    result: Result<ModuleItem>,
    isImporting: MutableState<Boolean>,
    modulePreferences: ModulePreferences,
    context: Context
) {
    val message = result.fold(
        onSuccess = { module ->
            if (modulePreferences.isModuleExists(module.id)) {
                "模块已存在：${module.id}"
            } else try {
                modulePreferences.addModule(module)
                "模块导入成功：${module.name}"
            } catch (e: Exception) {
                // A failing add turns into its exception's message as the toast text, the same way
                // onFailure does.
                e.message
            }
        },
        onFailure = { it.message }
    )
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    // The flag is reset after every outcome: success, duplicate id or failure.
    isImporting.value = false
}
