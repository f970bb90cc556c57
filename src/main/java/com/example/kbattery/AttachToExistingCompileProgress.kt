/*
 * Copies a snapshot of a compile already under way into Compose state: the current package, the
 * compiled count, a 0–1 progress fraction and a status label chosen by whether jobs are still
 * running.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState

internal suspend inline fun attachToExistingCompileProgress(
    packageName: String,
    estimatedApps: Int,
    totalApps: Int,
    runningCount: Int,
    compileCurrentApp: MutableState<String>,
    compileCompiledApps: MutableState<Int>,
    compileProgress: MutableState<Float>,
    compileStatusText: MutableState<String>
) {
    // An empty package name falls back to a placeholder label.
    compileCurrentApp.value = packageName.ifEmpty { "编译中..." }
    compileCompiledApps.value = estimatedApps
    // Guarded against a zero total; for example, 30 of 120 apps gives 0.25.
    compileProgress.value = if (totalApps > 0) estimatedApps.toFloat() / totalApps else 0f
    compileStatusText.value = if (runningCount > 0) "正在编译..." else "编译完成!"
}
