/*
 * Reports an import as either the shared Success object or an Error carrying a message.
 */
package com.example.kbattery.data

sealed class ModuleImportResult {
    object Success : ModuleImportResult()
    data class Error(val message: String) : ModuleImportResult()
}
