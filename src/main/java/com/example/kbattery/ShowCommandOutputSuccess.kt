/*
 * Fills the output dialog after a successful run, with a title built from the module name and
 * direction, then raises the flag that shows it.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState
import com.example.kbattery.data.ModuleItem

internal fun showCommandOutputSuccess(
    checked: Boolean,
    module: ModuleItem,
    output: String,
    commandOutputTitle: MutableState<String>,
    commandOutputContent: MutableState<String>,
    showCommandOutput: MutableState<Boolean>
) {
    commandOutputTitle.value =
        if (checked) "${module.name} - 开启命令输出" else "${module.name} - 关闭命令输出"
    // Output made only of whitespace is replaced by a fixed success line.
    commandOutputContent.value =
        if (output.isBlank()) "命令执行成功，无输出" else output
    showCommandOutput.value = true
}
