/*
 * Provides two SettingItemCard overloads. One draws a single row for use inside a card: a tinted
 * icon tile, title and subtitle, and trailing content supplied by the caller. The other draws a
 * whole card with a header and a ColumnScope content slot. A call picks one by its argument names
 * (subtitle and cardBackgroundAlpha, or description and containerAlpha) or by the content lambda's
 * receiver. Both become clickable only for a non-null onClick, and both scale a colour by the
 * given alpha so they can be see-through.
 */
package com.example.kbattery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One row of a settings card: icon, title and subtitle, and trailingContent at the end. A null
 * onClick leaves the row itself inert.
 */
@Composable
internal fun SettingItemCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    cardBackgroundAlpha: Float,
    onClick: (() -> Unit)?,
    trailingContent: @Composable () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tile uses the same alpha as the card. With an alpha of 0.6f, the tile is 60 % opaque
        // along with the card around it.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = cardBackgroundAlpha)),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        }
        // weight(1f) gives the text the width left after the tile and the trailing content, so a
        // long title wraps instead of pushing trailingContent off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // trailingContent is drawn last, so it takes the row's end, after the weighted text
        // column.
        trailingContent()
    }
}

/**
 * A card of its own: icon, title and description as its header, content below them. The card is
 * clickable only when onClick is given.
 */
@Composable
internal fun SettingItemCard(
    icon: ImageVector,
    title: String,
    description: String,
    containerAlpha: Float,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // padding comes before clip and clickable, so the 8.dp margin is not clickable. clip comes
    // before clickable, so the ripple stays inside the rounded corners that match the Card's own
    // 16.dp shape.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .clip(RoundedCornerShape(16.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = containerAlpha))
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(modifier = Modifier.width(12.dp))
                Column {
                    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // content runs inside the padded Column with its ColumnScope receiver, stacking under
            // the header after the 12.dp gap.
            content()
        }
    }
}
