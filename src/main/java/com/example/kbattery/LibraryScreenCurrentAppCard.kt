/*
 * Draws a row that sums up compile state: a status marker, then the status text with the current
 * app's name beneath it. It only reads the three shared state holders, so it recomposes whenever
 * they change. It picks the marker with the same finished-or-failed test as the dialog's close
 * button.
 */
package com.example.kbattery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class LibraryScreenCurrentAppCard(
    val compileProgress: MutableState<Float>,
    val compileStatusText: MutableState<String>,
    val compileCurrentApp: MutableState<String>
) {
    /**
     * Typed as a ColumnScope extension, so callers must invoke it inside a Column's content block,
     * though the body uses no ColumnScope members.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            when {
                // Failure wins even below full progress: at progress 0.4 with a status containing
                // "失败", the check icon replaces the spinner.
                compileProgress.value >= 1.0f || compileStatusText.value.contains("失败") -> {
                    // Finished or failed: check icon, tinted by whether the status reports completion
                    val tint = if (compileStatusText.value.contains("完成")) {
                        // Only a status containing "完成" gets the tertiary tint.
                        MaterialTheme.colorScheme.tertiary
                    } else {
                        // Any other status reaching this branch gets the error tint, such as a
                        // failure or progress at 1.0 whose text lacks "完成".
                        MaterialTheme.colorScheme.error
                    }
                    Icon(
                        Icons.Default.Check,
                        null,
                        modifier = Modifier.size(20.dp),
                        tint = tint
                    )
                }

                else -> {
                    // This spinner is indeterminate because compileProgress is not passed to it,
                    // so the numeric progress never shows in this card.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 2.dp
                    )
                }
            }
            Column {
                Text(
                    text = compileStatusText.value,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // An empty app name drops the second line entirely rather than leaving an empty
                // Text in the column.
                if (compileCurrentApp.value.length > 0) {
                    // A long app name is cut to one line with an ellipsis, so it never wraps.
                    Text(
                        text = compileCurrentApp.value,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
