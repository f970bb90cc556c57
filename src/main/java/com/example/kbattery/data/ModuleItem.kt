package com.example.kbattery.data

/**
 * One module: its prop values, the scripts that the switch runs, and the zip that holds it.
 */
data class ModuleItem(
    val id: String,
    val name: String,
    val description: String = "",
    val author: String = "",
    val tags: List<String> = emptyList(),
    val enableCommand: String = "",
    val disableCommand: String = "",
    val isEnabled: Boolean = false,
    val size: Long = 0L,
    val zipFilePath: String? = null
)
