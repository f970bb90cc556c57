/*
 * Shows three setting cards in a column: an animation switch, a compile entry and a
 * battery-service installer. The switch and the installer act only when Shizuku is both activated
 * and permitted. Their on/off and progress flags live in MutableState objects passed in by the
 * enclosing screen, so any change made here recomposes every reader of that state. The animation
 * switch saves its choice to SharedPreferences and then issues three settings commands. The
 * compile card only raises a dialog flag, and the battery card installs a bundled APK on an IO
 * coroutine, then returns to the main thread to record the result.
 */
package com.example.kbattery

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings cards for individual feature items
 */
@Composable
internal fun ColumnScope.LibraryCard(
    cardBackgroundAlpha: Float,
    dividerColor: Color,
    iconTintColor: Color,
    prefs: SharedPreferences,
    context: Context,
    progressIndicatorColor: Color,
    switchTrackColor: Color,
    checkedSwitchTrackColor: Color,
    uncheckedSwitchThumbColor: Color,
    showCompileDialogState: MutableState<Boolean>,
    shizukuActivated: Boolean,
    shizukuPermission: Boolean,
    isInstallingApkState: MutableState<Boolean>,
    blueOceanBatteryEnabledState: MutableState<Boolean>,
    animationOptimizationEnabledState: MutableState<Boolean>
) {
    // The states are owned by the enclosing screen
    var showCompileDialog by showCompileDialogState
    // Property delegation makes each assignment below write straight into the caller's
    // MutableState, not a local copy.
    var isInstallingApk by isInstallingApkState
    var animationOptimizationEnabled by animationOptimizationEnabledState
    var blueOceanBatteryEnabled by blueOceanBatteryEnabledState

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        // 动画优化功能卡片
        SettingItemCard(
            icon = Icons.Default.Animation,
            title = "动画优化",
            description = "将系统动画速率调至更好的舒适效果",
            containerAlpha = cardBackgroundAlpha
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the description take all leftover width, which keeps the switch
                // pinned to the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "优化开机动画和系统界面动画的播放速度，提升使用体验",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 12.sp
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                // The checked position reflects the stored state, not a fresh read of the system
                // setting. When Shizuku is unavailable the state is never assigned, so the switch
                // stays where it was.
                Switch(
                    checked = animationOptimizationEnabled,
                    onCheckedChange = { enabled ->
                        if (shizukuActivated && shizukuPermission) {
                            animationOptimizationEnabled = enabled
                            // The preference is saved before any shell command is issued, so it
                            // records the requested value regardless of what the commands do.
                            prefs.edit { putBoolean(AnimationOptimizationUtils.KEY_ANIMATION_OPTIMIZATION_ENABLED, enabled) }

                            if (enabled) {
                                // 开启动画优化：使用 Shell 命令设置较高的动画缩放值
                                runShellCommand("settings put global animator_duration_scale 5.0")
                                // All three global scales always receive the same value. Enabling
                                // writes 5.0 to animator_duration_scale,
                                // transition_animation_scale and window_animation_scale alike.
                                runShellCommand("settings put global transition_animation_scale 5.0")
                                runShellCommand("settings put global window_animation_scale 5.0")
                            } else {
                                // 关闭动画优化：使用 Shell 命令恢复到默认流畅动画值 1.0
                                runShellCommand("settings put global animator_duration_scale 1.0")
                                // Disabling writes 1.0 to the same three keys instead of removing
                                // them.
                                runShellCommand("settings put global transition_animation_scale 1.0")
                                runShellCommand("settings put global window_animation_scale 1.0")
                            }
                        } else {
                            // This branch only shows a toast; neither the state nor the preference
                            // changes.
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
        }
        Divider(modifier = Modifier.padding(horizontal = 4.dp), color = dividerColor)

        // 编译应用功能卡片
        SettingItemCard(
            icon = Icons.Default.Build,
            title = "编译应用",
            description = "编译功能可带来系统功耗降低",
            containerAlpha = cardBackgroundAlpha,
            onClick = { showCompileDialog = true }
        ) {
            // The card's click only sets showCompileDialog to true, and the dialog itself is
            // handled by whoever owns that state.
            Column {
                Text("编译功能可能显著提高应用运行效能和电池电量续航时间", color = iconTintColor)
            }
        }
        Divider(modifier = Modifier.padding(horizontal = 4.dp), color = dividerColor)

        // 注入蓝海续航系统服务功能卡片
        SettingItemCard(
            icon = Icons.Default.BatteryChargingFull,
            title = "注入蓝海续航系统",
            description = "官方蓝海续航系统，还原卸载电池更新",
            containerAlpha = cardBackgroundAlpha,
            onClick = {
                if (shizukuActivated && shizukuPermission) {
                    // Setting the flag before launching makes the spinner below appear on the next
                    // recomposition, before any install work begins.
                    isInstallingApk = true
                    // A fresh CoroutineScope is built on each click and is not bound to the
                    // composition, so the install keeps running if this card leaves the screen.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // 安装APK
                            installApkFromAssets(context, context.assets, "xiaoluzu.apk", isInstallingApk)
                            // State, preferences and the toast are updated on the main thread. The
                            // enabled flag is set only when the install call returns without
                            // throwing.
                            withContext(Dispatchers.Main) {
                                blueOceanBatteryEnabled = true
                                prefs.edit {
                                    // This preference uses a literal key, unlike the animation
                                    // switch, which uses a constant from
                                    // AnimationOptimizationUtils.
                                    putBoolean("battery_module_enabled", true)
                                }
                                isInstallingApk = false
                                Toast.makeText(context, "蓝海续航系统注入完成", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            // Any Exception clears the installing flag so the spinner disappears,
                            // while blueOceanBatteryEnabled and its preference stay as they were.
                            // A null message prints as "null" in the toast.
                            withContext(Dispatchers.Main) {
                                isInstallingApk = false
                                Toast.makeText(context, "注入失败: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } else {
                    Toast.makeText(context, "请先激活 Shizuku", Toast.LENGTH_SHORT).show()
                }
            }
        ) {
            Column {
                Text("官方蓝海续航系统，可以显著提高应用运行效能和电池电量续航时间", color = MaterialTheme.colorScheme.onSurface)
                // The progress row shows only while isInstallingApk is true, that is from the
                // click until either main-thread block clears it.
                if (isInstallingApk) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = progressIndicatorColor,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("正在注入...", color = iconTintColor, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
