/*
 * Sets the dialog title from the module name and the enable or disable direction, the body from
 * the exception message, then the flag that shows the dialog.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState
import com.example.kbattery.data.ModuleItem

internal fun showCommandOutputFailure(
    checked: Boolean,
    module: ModuleItem,
    e: Exception,
    commandOutputTitle: MutableState<String>,
    commandOutputContent: MutableState<String>,
    showCommandOutput: MutableState<Boolean>
) {
    commandOutputTitle.value =
        if (checked) "${module.name} - 开启命令执行失败" else "${module.name} - 关闭命令执行失败"
    commandOutputContent.value = "错误信息：${e.message}"
    showCommandOutput.value = true
}
