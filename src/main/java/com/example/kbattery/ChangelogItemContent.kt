/*
 * Renders one changelog entry as a padded column: a bold version title, tinted with the primary
 * colour only when isFirst is set, then one dotted row per change string. The item and flag are
 * fixed at construction. Content is an extension on ColumnScope, so it can only be called from
 * inside a caller's Column.
 */
package com.example.kbattery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Contents of one [ChangelogItem]
 */
internal class ChangelogItemContent(
    private val item: ChangelogItem,
    private val isFirst: Boolean
) {
    /**
     * Body of the changelog card for [item]
     */
    @Composable
    fun ColumnScope.Content() {
        // Inner padding of 16dp on every side; this Column sits as one child of the caller's
        // column.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Version name header
            Text(
                color = if (isFirst)
                    MaterialTheme.colorScheme.primary
                else
                    MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
                text = item.version
            )

            // A 12dp gap between the title and the first change; it stays even when the change
            // list is empty.
            Spacer(Modifier.height(12.dp))

            // List with changes
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // One row per change, in list order; spacedBy puts 8dp only between rows, so three
                // changes give two gaps.
                item.changes.forEach { change ->
                    Row(
                        modifier = Modifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // Clip comes before background, so the fill is a round 6dp dot. Its own
                        // CenterVertically overrides the row's Top alignment, so beside wrapped
                        // text it centres on the whole text block.
                        Box(
                            modifier = Modifier
                                .size(6.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primary)
                                .align(Alignment.CenterVertically)
                        )

                        // An 8dp gap between the dot and its text.
                        Spacer(Modifier.width(8.dp))

                        // The fixed 20sp line height overrides the line height from bodyMedium.
                        Text(
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            lineHeight = 20.sp,
                            style = MaterialTheme.typography.bodyMedium,
                            text = change
                        )
                    }
                }
            }
        }
    }
}
