package com.example.kbattery

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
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

    // The zip import runs on the caller's dispatcher; only applying its result is switched to the
    // main thread.
    withContext(Dispatchers.Main) {
        applyImportResult(result, isImporting, modulePreferences, context)
    }
}
