/*
 * Stores a module's enabled flag under its id in ModulePreferences, without running any command.
 */
package com.example.kbattery

import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences

internal suspend fun setModuleEnabled(
    modulePreferences: ModulePreferences,
    module: ModuleItem,
    checked: Boolean
) {
    modulePreferences.updateModuleStatus(module.id, checked)
}
