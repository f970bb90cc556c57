/*
 * Shows a text button that closes command output by setting the shared showCommandOutput state to
 * false, so any composable reading it hides that output.
 */
package com.example.kbattery

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LibraryCommandOutputButton(private val showCommandOutput: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { showCommandOutput.value = false }, content = { Text("\u5173\u95ED") })
    }
}
