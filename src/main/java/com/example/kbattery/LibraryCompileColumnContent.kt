/*
 * Draws a compile progress panel from five MutableState holders that the caller owns and updates.
 * Reading their values inside invoke lets Compose redraw the panel whenever any of them changes. A
 * progress bar and a row with the percent and count sit above a card that hands off to
 * LibraryScreenCurrentAppCard. A line with the remaining count follows only while compilation is
 * still in progress.
 */
package com.example.kbattery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class LibraryCompileColumnContent(private val compileProgress: MutableState<Float>, private val compileCompiledApps: MutableState<Int>, private val compileTotalApps: MutableState<Int>, private val compileStatusText: MutableState<String>, private val compileCurrentApp: MutableState<String>) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Progress is read through a lambda, and the code uses a 0..1 scale: 1f counts as
                // finished, and the label below multiplies by 100.
                LinearProgressIndicator(
                    progress = { compileProgress.value },
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                    // A finished compilation switches the bar to the tertiary color
                    color = if (compileProgress.value >= 1f) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The percent is truncated, not rounded: a progress of 0.999 gives 99.9, which
                    // shows as "99%", so "100%" appears only once progress reaches 1.0.
                    Text(
                        text = "${(compileProgress.value * 100).toInt()}%",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // These counts come straight from their own states, not from progress, so they
                    // match the bar only if the caller updates all three together.
                    Text(
                        text = "${compileCompiledApps.value} / ${compileTotalApps.value}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(0.5f)),
            ) {
                // The card body gets the same progress, status and current-app states, and its
                // content runs with the card's ColumnScope as receiver.
                LibraryScreenCurrentAppCard(compileProgress, compileStatusText, compileCurrentApp).content(this)
            }
            // With a total of zero, nothing is shown here, so an empty job has no remaining-count
            // line.
            if (compileTotalApps.value > 0) {
                // Once progress reaches 1f the line is hidden, whatever the counts say.
                if (compileProgress.value < 1f) {
                    // The remaining count is the total minus the compiled count, for example 12 -
                    // 5 = 7.
                    val remaining = compileTotalApps.value - compileCompiledApps.value
                    // The count is joined between two fixed string pieces and centered in the
                    // outer Column.
                    Text(
                        text = "\u8FD8\u5269 " + remaining + " \u4E2A\u5E94\u7528\u5F85\u7F16\u8BD1",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}
