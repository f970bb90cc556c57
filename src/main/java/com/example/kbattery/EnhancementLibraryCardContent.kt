/*
 * Draws one imported game's card in a library list: a tappable header with icon, name, size, a
 * delete button and either a running badge or an expand arrow, above an animated panel of feature
 * controls. Expansion is not stored here. The header writes the shared expandedGamePackage state,
 * while the card reads its own `isExpanded` argument, so the view changes only when a new instance
 * is built with the new flag. Delete only raises `showDeleteDialog`. The panel gets the same
 * shared states and handles through GameFeaturesAnimatedContent.
 */
package com.example.kbattery

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

/**
 * Plain values are fixed for one render. Each MutableState is shared with the code that built the
 * card, so writes made here reach its other readers, and reads made during composition trigger
 * recomposition when those states change.
 */
internal class EnhancementLibraryCardContent(
    private val isExpanded: Boolean,
    private val game: ImportedGame,
    private val expandedGamePackage: MutableState<String?>,
    private val appIconBitmapState: MutableState<Bitmap?>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val isRunning: Boolean,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val packageManager: PackageManager,
    private val context: Context,
    private val importedGames: MutableState<List<ImportedGame>>,
    private val runningPackages: MutableState<Set<String>>
) {
    /**
     * `operator` lets an instance be called like a composable, e.g.
     * `EnhancementLibraryCardContent(...)(this)` inside a column scope. Everything is laid out in
     * one column padded 14dp.
     */
    @Composable
    operator fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The whole header row is the expand toggle. The interaction source is remembered so
            // it survives recomposition, and a null indication means taps show no ripple. For a
            // collapsed card of package "p" the shared value becomes "p"; tapping it again while
            // expanded sets it to null.
            Row(
                modifier = Modifier.fillMaxWidth().clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {
                        expandedGamePackage.value = if (isExpanded) null else game.packageName
                    }
                ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Reading `.value` during composition subscribes this card, so the icon
                    // appears as soon as the bitmap state is filled without any other trigger.
                    val iconBitmap = appIconBitmapState.value
                    // Exactly one 44dp tile appears: the icon, or the placeholder.
                    if (iconBitmap != null) {
                        Image(
                            bitmap = iconBitmap.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.size(44.dp).clip(
                                RoundedCornerShape(12.dp)
                            ).background(
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
                            )
                        )
                    } else {
                        // Placeholder tile while no app icon is available
                        Box(
                            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.16f)
                            )
                        )
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // The name is emphasised and the size label is secondary, stacked to the right
                    // of the icon tile.
                    Column {
                        Text(
                            text = game.appName,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = game.sizeLabel,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Trailing controls are kept 8dp apart and pushed to the far end by the outer
                // SpaceBetween arrangement.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Pressing this never removes anything by itself; it only sets the dialog
                    // flag, and whatever observes that flag decides what happens.
                    IconButton(
                        onClick = { showDeleteDialog.value = true },
                        modifier = Modifier.size(32.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Delete,
                            contentDescription = null
                        )
                    }
                    // While running, the arrow is replaced by a text label and a 10dp dot in fixed
                    // colours. The header stays tappable, so the card can still expand even though
                    // no arrow is drawn.
                    if (isRunning) {
                        Text(
                            text = "\u589e\u5f3a\u4e2d",
                            color = Color(0xFF2E7D32),
                            fontWeight = FontWeight.SemiBold
                        )
                        Box(
                            modifier = Modifier.size(10.dp).clip(CircleShape).background(Color(0xFF4CAF50))
                        )
                    } else {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = "\u5c55\u5f00",
                            // Arrow points down while the card is expanded
                            modifier = Modifier.graphicsLayer {
                                // Rotation is chosen from the constructor flag, not animated: 0°
                                // collapsed, 90° expanded.
                                rotationZ = if (isExpanded) 90f else 0f
                            }
                        )
                    }
                }
            }
            // Enter grows over 300ms while fading in over 250ms. Exit shrinks over 200ms and fades
            // over 150ms, so the content is gone before the height finishes collapsing.
            AnimatedVisibility(
                visible = isExpanded,
                enter = expandVertically(tween(300, easing = FastOutSlowInEasing)) + fadeIn(
                    tween(250, easing = LinearEasing)
                ),
                exit = shrinkVertically(
                    tween(
                        200,
                        easing = FastOutSlowInEasing
                    )
                ) + fadeOut(tween(150))
            ) {
                // A fresh panel object is built on each recomposition of this block. It receives
                // the shared game list, running set and expansion state, so changes it makes there
                // are seen by this card and its siblings.
                GameFeaturesAnimatedContent(
                    isRunning,
                    game,
                    scope,
                    prefs,
                    packageManager,
                    context,
                    importedGames,
                    expandedGamePackage,
                    runningPackages
                ).run { Content() }
            }
        }
    }
}
