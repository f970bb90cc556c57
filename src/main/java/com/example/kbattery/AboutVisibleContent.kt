/*
 * Draws a settings panel: a background preview with an on/off switch, swatches of colours taken
 * from the background, six theme choices, and buttons to pick or clear the background image. The
 * constructor receives the caller's state holders and settings objects. invoke reads settingsState
 * and themeState during composition, so any write to them redraws the panel. Each user action
 * first writes through BackgroundSettings or ThemeSettings and then calls onBackgroundChanged, so
 * the caller is told after every change. Picking an image only launches the system picker with an
 * image MIME filter; the chosen Uri goes to whatever callback the launcher was registered with.
 */
package com.example.kbattery

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.kbattery.data.BackgroundSettings
import com.example.kbattery.data.BackgroundSettingsData
import com.example.kbattery.data.ThemeSettings
import com.example.kbattery.data.ThemeSettingsData
import com.example.kbattery.data.ThemeType

/**
 * Keeps no state of its own. Nothing in this class writes settingsState or themeState, so the
 * switch position and the selected theme change on screen only when whoever owns those states
 * updates them.
 */
internal class AboutVisibleContent(
    private val settingsState: MutableState<BackgroundSettingsData>,
    private val backgroundSettings: BackgroundSettings,
    private val onBackgroundChanged: () -> Unit,
    private val themeSettings: ThemeSettings,
    private val themeState: MutableState<ThemeSettingsData>,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context
) {
/**
 * Because invoke is an operator, an instance can be called like a composable function, for example
 * content(scope).
 */
@Composable
operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
    Column {
        Spacer(modifier = Modifier.height(12.dp))
        // Reads the state once into a local so every branch below works from the same snapshot,
        // and subscribes this composition to later writes to settingsState.
        val currentBackgroundState = settingsState.value
        // The preview bitmap is reloaded whenever the background URI changes
        val backgroundBitmapState = remember(currentBackgroundState.backgroundUri) {
            // getBackgroundBitmap takes no argument, so the URI key only decides when it is
            // called. While the URI stays the same, the bitmap held here is reused across
            // recompositions and is not fetched again.
            mutableStateOf<Bitmap?>(
                if (currentBackgroundState.backgroundUri != null) {
                    // The bitmap is fetched synchronously during composition, the first time a
                    // given non-null URI is seen.
                    backgroundSettings.getBackgroundBitmap()
                } else {
                    null
                }
            )
        }
        // A delegated local, so a read inside a composable that recomposes picks up a new bitmap
        // when the remembered state is replaced.
        val backgroundBitmap by backgroundBitmapState

        // The whole preview, including the enable switch, depends on a loaded bitmap. If a URI is
        // set but getBackgroundBitmap returns null, the switch is not shown, while the clear
        // button further down still is, because that button checks the URI.
        if (backgroundBitmap != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surface)
            ) {
                // The !! is needed because Kotlin cannot smart-cast a delegated property. The null
                // check just above guarantees the value is present. ContentScale.Crop fills the
                // 120dp-high box by cropping the image rather than letterboxing it.
                Image(
                    bitmap = backgroundBitmap!!.asImageBitmap(),
                    contentDescription = "背景预览",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )

                // A 20% black overlay drawn over the image and under the row, which darkens bright
                // pictures so the white label stays readable.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.2f))
                )

                // Aligned to the top of the Box so it sits over the image. SpaceBetween pushes the
                // label to the left edge and the switch to the right.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp)
                        .align(Alignment.TopStart),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val backgroundEnabled = currentBackgroundState.isBackgroundEnabled
                    Text(
                        text = "启用自定义背景",
                        color = if (backgroundBitmap != null) Color.White else MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The lambda is remembered, keyed on both collaborators, so the Switch gets
                    // the same callback instance on each recomposition and a new one only if
                    // either collaborator is swapped. The switch's checked value comes from
                    // settingsState, not from the toggle itself.
                    Switch(
                        checked = backgroundEnabled,
                        onCheckedChange = remember(backgroundSettings, onBackgroundChanged) {
                            { enabled: Boolean ->
                                backgroundSettings.toggleBackground(enabled)
                                onBackgroundChanged()
                            }
                        }
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
        }

        // The swatch row appears only when a primary colour was extracted. The secondary and
        // tertiary swatches are each optional and are drawn only when present, so the row shows
        // one to three circles.
        val extractedPrimaryColor = currentBackgroundState.extractedPrimaryColor
        if (extractedPrimaryColor != null) {
            Row(
                modifier = Modifier.padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "提取的主题色:",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // Each swatch is a 24dp box clipped to a circle and filled with the stored colour
                // value.
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color(extractedPrimaryColor))
                )
                // If the secondary colour is null, nothing is drawn, and the tertiary swatch moves
                // up next to the primary one.
                currentBackgroundState.extractedSecondaryColor?.let { color ->
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(Color(color))
                    )
                }
                currentBackgroundState.extractedTertiaryColor?.let { color ->
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .background(Color(color))
                    )
                }
            }
        }

        Text(
            text = "主题设置",
            modifier = Modifier
                .padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
        )

        // A vertical list of six options spaced 8dp apart. Each option counts as selected when
        // themeState.value.themeType equals its own enum value, so at most one of them is
        // highlighted.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Every option follows the same order: setTheme first, then onBackgroundChanged, so
            // the caller is notified only after the new theme has been stored. The three
            // previewColors are handed to ThemeOptionItem for its preview.
            ThemeOptionItem(
                title = "默认主题",
                subtitle = "跟随系统设置",
                isSelected = themeState.value.themeType == ThemeType.DEFAULT,
                onClick = remember(themeSettings, onBackgroundChanged) {
                    {
                        themeSettings.setTheme(ThemeType.DEFAULT)
                        onBackgroundChanged()
                    }
                },
                previewColors = listOf(
                    Color(0xFF6750A4),
                    Color(0xFF625B71),
                    Color(0xFF7D5260)
                )
            )
            ThemeOptionItem(
                title = "浅色主题",
                subtitle = "明亮的界面风格",
                isSelected = themeState.value.themeType == ThemeType.LIGHT,
                onClick = remember(themeSettings, onBackgroundChanged) {
                    {
                        themeSettings.setTheme(ThemeType.LIGHT)
                        onBackgroundChanged()
                    }
                },
                previewColors = listOf(
                    Color(0xFF6750A4),
                    Color(0xFFFFFFFF),
                    Color(0xFFEADDFF)
                )
            )
            ThemeOptionItem(
                title = "深色主题",
                subtitle = "暗色界面风格",
                isSelected = themeState.value.themeType == ThemeType.DARK,
                onClick = remember(themeSettings, onBackgroundChanged) {
                    {
                        themeSettings.setTheme(ThemeType.DARK)
                        onBackgroundChanged()
                    }
                },
                previewColors = listOf(
                    Color(0xFFD0BCFF),
                    Color(0xFF1C1B1F),
                    Color(0xFF4A4458)
                )
            )
            // The only option that passes isTechTheme = true. The three before it rely on the
            // parameter's default, and the two after it pass false explicitly.
            ThemeOptionItem(
                title = "零界",
                subtitle = "一个神秘的主题",
                isSelected = themeState.value.themeType == ThemeType.TECH,
                onClick = remember(themeSettings, onBackgroundChanged) {
                    {
                        themeSettings.setTheme(ThemeType.TECH)
                        onBackgroundChanged()
                    }
                },
                isTechTheme = true,
                previewColors = listOf(
                    Color(0xFF00D4FF),
                    Color(0xFF0A0A0F),
                    Color(0xFF00FFB3)
                )
            )
            ThemeOptionItem(
                title = "元气",
                subtitle = "少女气息",
                isSelected = themeState.value.themeType == ThemeType.VITALITY,
                onClick = remember(themeSettings, onBackgroundChanged) {
                    {
                        themeSettings.setTheme(ThemeType.VITALITY)
                        onBackgroundChanged()
                    }
                },
                isTechTheme = false,
                previewColors = listOf(
                    Color(0xFFFF7B9D),
                    Color(0xFFFFF5F7),
                    Color(0xFFFF9EB5)
                )
            )
            ThemeOptionItem(
                title = "简序",
                subtitle = "现代简约风格",
                isSelected = themeState.value.themeType == ThemeType.IOS,
                onClick = remember(themeSettings, onBackgroundChanged) {
                    {
                        themeSettings.setTheme(ThemeType.IOS)
                        onBackgroundChanged()
                    }
                },
                isTechTheme = false,
                previewColors = listOf(
                    Color(0xFF007AFF),
                    Color(0xFFFFFFFF),
                    Color(0xFF34C759)
                )
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The argument to launch is the MIME type filter, so the picker offers images only.
            // The result is a nullable Uri because the user may cancel. Both buttons have weight
            // 1f, so when the clear button is absent this one takes the full row width.
            OutlinedButton(
                onClick = remember(imagePickerLauncher) { { imagePickerLauncher.launch("image/*") } },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(10.dp)
            ) {
                // Receives the state holder itself rather than its current value, so the label
                // reads settingsState on its own.
                BackgroundPickerLabel(settingsState = settingsState)
            }

            // Shown whenever a background URI exists, even if its bitmap could not be loaded.
            // Clearing is therefore still possible when no preview appears.
            if (currentBackgroundState.backgroundUri != null) {
                OutlinedButton(
                    onClick = remember(backgroundSettings, onBackgroundChanged, context) {
                        {
                            // The background is cleared before onBackgroundChanged runs, so the
                            // caller reacts to settings that are already empty. The toast confirms
                            // the action afterwards.
                            backgroundSettings.clearBackground()
                            onBackgroundChanged()
                            Toast.makeText(context, "背景已清除", Toast.LENGTH_SHORT).show()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    )
                ) {
                    // The error colour from ButtonDefaults marks this button as the destructive
                    // action, next to the neutral picker button.
                    Text("清除")
                }
            }
        }
    }
}

}
