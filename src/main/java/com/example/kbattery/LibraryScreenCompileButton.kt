/*
 * Draws the button that closes the compile progress dialog. It reads the progress and status text,
 * and hides the dialog on click by setting the shared showCompileProgress flag to false.
 */
package com.example.kbattery

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The button is enabled once progress reaches 1.0 or the status contains "失败". The label depends
 * on progress alone, so a failure below 1.0 shows "关闭".
 */
internal class LibraryScreenCompileButton(
    val showCompileProgress: MutableState<Boolean>,
    val compileProgress: MutableState<Float>,
    val compileStatusText: MutableState<String>
) {
    // Closes the compile progress dialog; usable once compiling finished or failed
    val content: @Composable () -> Unit = {
        TextButton(
            onClick = {
                showCompileProgress.value = false
            },
            enabled = compileProgress.value >= 1.0f || compileStatusText.value.contains("失败")
        ) { Text(text = if (compileProgress.value >= 1.0f) "确定" else "关闭") }
    }
}
