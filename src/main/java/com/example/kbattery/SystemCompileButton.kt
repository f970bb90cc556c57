/*
 * Builds the dialog button that closes the dialog and starts a system compile. It hands over the
 * shared output list, the output title and the output visibility state, and shows the callback's
 * message as a short toast.
 */
package com.example.kbattery

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SystemCompileButton(
    private val showCompileDialog: MutableState<Boolean>,
    private val compileOutputList: MutableState<List<String>>,
    private val commandOutputTitle: MutableState<String>,
    private val showCommandOutput: MutableState<Boolean>,
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        // The dialog is closed before executeSystemCompile is called, so it is gone whatever the
        // compile later reports.
        TextButton(
            onClick = {
                showCompileDialog.value = false
                executeSystemCompile(
                    compileOutputList,
                    commandOutputTitle,
                    showCommandOutput
                ) { success, message ->
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
            },
            content = systemCompileLabel
        )
    }
}
