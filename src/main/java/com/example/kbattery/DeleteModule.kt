/*
 * Removes a module from ModulePreferences by its id and reports the result as a short toast, so a
 * failed removal is shown to the user rather than thrown.
 */
package com.example.kbattery

import android.content.Context
import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteModule(
    modulePreferences: ModulePreferences,
    module: ModuleItem,
    context: Context
) {
    try {
        modulePreferences.removeModule(module.id)
        // Switches to the main dispatcher because showing a toast is UI work.
        withContext(Dispatchers.Main) {
            showModuleDeletedToast(context)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showDeleteErrorToast(context, e)
        }
    }
}
