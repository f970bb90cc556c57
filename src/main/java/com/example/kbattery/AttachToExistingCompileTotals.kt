/*
 * Records the total app count for a compile already under way and sets the status label to a
 * monitoring message.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState

internal suspend inline fun attachToExistingCompileTotals(
    totalApps: Int,
    compileTotalApps: MutableState<Int>,
    compileStatusText: MutableState<String>
) {
    compileTotalApps.value = totalApps
    compileStatusText.value = "监控中..."
}
