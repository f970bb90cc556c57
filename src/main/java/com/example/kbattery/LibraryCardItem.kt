/*
 * Builds one section of a Compose lazy list: a bold title over a rounded card holding three
 * setting rows separated by dividers. All colors, Shizuku flags, preferences and callbacks come in
 * through the constructor, and the UI is drawn by a member extension `invoke` on LazyItemScope.
 * The first row hands its trailing switch to benchmarkModeContent together with the shared
 * benchmarkEnabled state and prefs. The second row runs shell `settings put` commands through
 * Shizuku when tapped. The third row only forwards taps to the supplied callback.
 */
package com.example.kbattery

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import rikka.shizuku.Shizuku

/**
 * Every input is a val read during composition, so new colors or Shizuku flags need a new
 * instance. The exception is benchmarkEnabled, a MutableState whose changes can be seen by whoever
 * else holds it.
 */
class LibraryCardItem(
    private val sectionTitleColor: Color,
    private val cardContainerColor: Color,
    private val cardBackgroundAlpha: Float,
    private val dividerColor: Color,
    private val shizukuActivated: Boolean,
    private val shizukuPermission: Boolean,
    private val context: Context,
    private val onEnhancementLibraryClick: () -> Unit,
    private val benchmarkEnabled: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val checkedSwitchTrackColor: Color,
    private val uncheckedSwitchThumbColor: Color,
    private val switchTrackColor: Color,
    private val iconTintColor: Color
) {
    /**
     * Because `invoke` is a member extension, a call needs this instance and a LazyItemScope
     * receiver in scope at the same time, as inside a lazy list `item` block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "游戏增强",
                style = MaterialTheme.typography.titleMedium,
                color = sectionTitleColor,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp)
            )
            // Zero elevation leaves the container color as the only thing setting the card apart
            // from the background.
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = cardContainerColor),
                shape = RoundedCornerShape(20.dp),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A null onClick leaves the row without a click action of its own, so the
                    // trailing benchmark content handles all interaction here.
                    SettingItemCard(
                        icon = Icons.Default.Speed,
                        title = "跑分性能模式",
                        subtitle = "解锁系统性能上限，释放芯片全部潜能",
                        cardBackgroundAlpha = cardBackgroundAlpha,
                        onClick = null,
                        trailingContent = { benchmarkModeContent(shizukuActivated, shizukuPermission, context, benchmarkEnabled, prefs, checkedSwitchTrackColor, uncheckedSwitchThumbColor, switchTrackColor) }
                    )
                    Divider(modifier = Modifier.padding(horizontal = 4.dp), color = dividerColor)
                    // The lambda is keyed on both Shizuku flags and the context. A change in any
                    // of them creates a new lambda, so a tap never acts on stale permission state.
                    // Without those keys the lambda would keep the values captured at first
                    // composition.
                    val onNoBrightnessDropClick = remember(shizukuActivated, shizukuPermission, context) {
                        {
                            // Shizuku must be both activated and granted permission. If either is
                            // false, no process is started and only a prompt toast is shown.
                            if (shizukuActivated && shizukuPermission) {
                                // Writes the brightness settings through a Shizuku shell
                                val commands = "settings put system brightness_for_pem -0\nsettings put system lcm_highbrightness_float 1\nsettings put system pem_down_brightness_percent 1\nsettings put system lock_screen_bright_on 1"
                                try {
                                    // sh starts with null environment and working-directory
                                    // arguments, and the commands reach it on stdin, one per line.
                                    // The extra trailing newline ends the last command's line.
                                    val process = Shizuku.newProcess(arrayOf("sh"), null, null)
                                    val out = process.outputStream
                                    out.write((commands + "\n").toByteArray())
                                    out.flush()
                                    // Closing stdin signals end of input to the shell. The success
                                    // toast appears right after this, without waiting for the
                                    // shell to finish or reading its output.
                                    out.close()
                                    Toast.makeText(context, "高温不降亮度已执行", Toast.LENGTH_SHORT).show()
                                } catch (e: Exception) {
                                    // Any exception from starting the process or writing to it
                                    // lands here. If the exception message is null, the string
                                    // template prints "null".
                                    Toast.makeText(context, "执行失败: ${e.message}", Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                Toast.makeText(context, "请先激活 Shizuku", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    SettingItemCard(
                        icon = Icons.Default.WbSunny,
                        title = "高温不降亮度",
                        subtitle = "解决游戏时高温导致的屏幕自动降亮度问题",
                        cardBackgroundAlpha = cardBackgroundAlpha,
                        onClick = onNoBrightnessDropClick,
                        trailingContent = { brightnessActionContent() }
                    )
                    Divider(modifier = Modifier.padding(horizontal = 4.dp), color = dividerColor)
                    // Taps go straight to onEnhancementLibraryClick. The trailing icon only
                    // receives iconTintColor.
                    SettingItemCard(
                        icon = Icons.Default.Extension,
                        title = "增强库",
                        subtitle = "独立增强库，带来更好的体验",
                        cardBackgroundAlpha = cardBackgroundAlpha,
                        onClick = onEnhancementLibraryClick,
                        trailingContent = { libraryIconContent(iconTintColor) }
                    )
                }
            }
        }
    }
}
