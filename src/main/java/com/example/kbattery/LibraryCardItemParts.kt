package com.example.kbattery

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.core.content.edit

/** Whether the benchmark mode is on; kept in the Library tab's prefs. */
internal const val KEY_BENCHMARK_MODE_ENABLED = "benchmark_mode_enabled"

/**
 * The benchmark mode switch: the performance-test settings on or off through Shizuku. Without
 * Shizuku the switch stays where it was.
 */
@Composable
internal fun benchmarkModeContent(
    shizukuActivated: Boolean,
    shizukuPermission: Boolean,
    context: Context,
    benchmarkEnabled: MutableState<Boolean>,
    prefs: SharedPreferences,
    checkedSwitchTrackColor: Color,
    uncheckedSwitchThumbColor: Color,
    switchTrackColor: Color
) {
    Switch(
        checked = benchmarkEnabled.value,
        onCheckedChange = { enabled ->
            if (shizukuActivated && shizukuPermission) {
                benchmarkEnabled.value = enabled
                prefs.edit { putBoolean(KEY_BENCHMARK_MODE_ENABLED, enabled) }
                runShellCommand("settings put system enable_vivoperf_test ${if (enabled) 1 else 0}")
                runShellCommand("setprop debug.vivo.perftest $enabled")
            } else {
                Toast.makeText(context, "请先激活 Shizuku", Toast.LENGTH_SHORT).show()
            }
        },
        colors = SwitchDefaults.colors(
            checkedThumbColor = MaterialTheme.colorScheme.onSurface,
            checkedTrackColor = checkedSwitchTrackColor,
            uncheckedThumbColor = uncheckedSwitchThumbColor,
            uncheckedTrackColor = switchTrackColor
        )
    )
}

/** The brightness row's mark: tapping the row runs it. */
@Composable
internal fun brightnessActionContent() {
    Icon(Icons.Default.PlayArrow, contentDescription = "执行", tint = MaterialTheme.colorScheme.primary)
}

/** The enhancement-library row's mark: the row leads to another screen. */
@Composable
internal fun libraryIconContent(iconTintColor: Color) {
    Icon(Icons.Default.ChevronRight, contentDescription = null, tint = iconTintColor)
}
