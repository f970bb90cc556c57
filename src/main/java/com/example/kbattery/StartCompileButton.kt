/*
 * Builds the dialog button that either starts a new dex compile or reconnects to one in progress.
 * Two checks decide: isCompileTaskRunning() and the isCompileRunning state flag. Only when both
 * report no job does executeDexCompile receive the shared progress states. Otherwise the dialog is
 * closed and attachToExistingCompile receives the same states to follow the running job.
 */
package com.example.kbattery

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StartCompileButton(
    private val showCompileDialog: MutableState<Boolean>,
    private val showCompileProgress: MutableState<Boolean>,
    private val isCompileRunning: MutableState<Boolean>,
    private val compileProgress: MutableState<Float>,
    private val compileCompiledApps: MutableState<Int>,
    private val compileStatusText: MutableState<String>,
    private val compileTotalApps: MutableState<Int>,
    private val compileCurrentApp: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                if (!isCompileTaskRunning()) {
                    // This branch is reached only when no task is reported running. The state flag
                    // is still checked, so a flag left true leads to attaching rather than a
                    // second start.
                    if (!isCompileRunning.value) {
                        executeDexCompile(
                            showCompileDialog,
                            showCompileProgress,
                            isCompileRunning,
                            compileProgress,
                            compileCurrentApp,
                            compileCompiledApps,
                            compileStatusText,
                            compileTotalApps
                        )
                    } else {
                        showCompileDialog.value = false
                        // The argument order differs from executeDexCompile: the current-app state
                        // comes last here.
                        attachToExistingCompile(
                            showCompileDialog,
                            showCompileProgress,
                            isCompileRunning,
                            compileProgress,
                            compileCompiledApps,
                            compileStatusText,
                            compileTotalApps,
                            compileCurrentApp
                        )
                    }
                } else {
                    // This is the same attach path as above, taken whenever a task is reported
                    // running, whatever the state flag says.
                    showCompileDialog.value = false
                    attachToExistingCompile(
                        showCompileDialog,
                        showCompileProgress,
                        isCompileRunning,
                        compileProgress,
                        compileCompiledApps,
                        compileStatusText,
                        compileTotalApps,
                        compileCurrentApp
                    )
                }
            },
            content = startCompileLabel
        )
    }
}
