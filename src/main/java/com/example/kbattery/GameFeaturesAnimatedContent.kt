/*
 * Renders the expanded body of one imported game's row, with one layout for an idle game and
 * another for a game marked as running. In the idle layout, each feature card flips that feature's
 * enabled flag both in the shared importedGames state and in SharedPreferences, and a button
 * starts the game with whatever features are enabled at that moment. In the running layout, it
 * lists the enabled features and offers a stop button. That button builds a shell script that
 * restores the settings of each enabled feature and passes it to executeShizukuCommand. It then
 * removes the package from runningPackages, saves that set and collapses the row.
 */
package com.example.kbattery

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashOn
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isRunning and game are values fixed when the instance is built, while the three MutableState
 * fields are shared, writable state that other code reading the same holders will also see.
 */
class GameFeaturesAnimatedContent(
    private val isRunning: Boolean,
    private val game: ImportedGame,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val packageManager: PackageManager,
    private val context: Context,
    private val importedGames: MutableState<List<ImportedGame>>,
    private val expandedGamePackage: MutableState<String?>,
    private val runningPackages: MutableState<Set<String>>
) {
    /**
     * Declared as an extension on AnimatedVisibilityScope, so it can only be called from inside an
     * AnimatedVisibility content lambda; the body never uses the receiver.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Spacer(Modifier.height(12.dp))
            // isRunning never changes for a given instance, so switching between the two layouts
            // depends on the caller building a new instance after runningPackages changes.
            if (!isRunning) {
                game.features.forEach { feature ->
                    val enabled = feature.enabled
                    // A tap rebuilds the importedGames list with copy() instead of mutating it, so
                    // the MutableState gets a new value and recomposes; for example, if
                    // touch_boost is enabled on this game, only that entry becomes enabled=false
                    // and every other game is returned as is. The same negated value is then
                    // written to preferences under featurePrefKey.
                    Card(
                        onClick = {
                            importedGames.value = importedGames.value.map { g ->
                                if (g.packageName == game.packageName) {
                                    g.copy(features = g.features.map { f ->
                                        if (f.key == feature.key) f.copy(enabled = !enabled) else f
                                    })
                                } else g
                            }
                            prefs.edit().putBoolean(featurePrefKey(game.packageName, feature.key), !enabled).apply()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f))
                    ) {
                        FeatureToggleContent(enabled, game, feature, prefs, importedGames)
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // The game is read from importedGames.value at click time rather than from the
                // game field, so toggles made after this instance was built are included; first
                // throws NoSuchElementException if the package is no longer in the list.
                Button(
                    onClick = {
                        val target = importedGames.value.first { it.packageName == game.packageName }
                        val enabledFeatures = target.features.filter { it.enabled }
                        scope.launch {
                            // Runs in a coroutine on the supplied scope and is handed that same
                            // scope along with the expandedGamePackage and runningPackages holders
                            // used elsewhere in this class.
                            launchGameWithEnhancements(target, prefs, packageManager, context, enabledFeatures, expandedGamePackage, runningPackages, scope)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp)
                ) { Icon(Icons.Default.FlashOn, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("一键执行增强") }
            } else {
                // Running state
                Spacer(Modifier.height(8.dp))
                // Here the features come from the game field, not from importedGames, so the list
                // shows each flag as it was when this instance was built.
                val enabledFeatures = game.features.filter { it.enabled }
                // When no feature is enabled, the summary card and its spacer are skipped, and the
                // stop button follows the top spacers directly.
                if (enabledFeatures.isNotEmpty()) {
                    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f))) {
                        EnabledFeaturesContent(enabledFeatures)
                    }
                    Spacer(Modifier.height(12.dp))
                }
                // The script starts with an interpreter line, then gets one restore block for each
                // of the four feature keys that is enabled; for example, with touch_boost and
                // game_network_boost enabled, the script is the header followed by two single-line
                // commands.
                Button(
                    onClick = {
                        // 执行还原命令：恢复已启用功能的设置
                        val fullDisableScript = StringBuilder()
                        fullDisableScript.append("#!/system/bin/sh\n\n")
                        
                        // 关闭 Monster Plus 性能模式
                        if (game.features.any { it.key == "monster_plus" && it.enabled }) {
                            // trimIndent removes the common leading indentation and the blank
                            // first and last lines, so the block ends without a newline, and the
                            // next append adds one before any later block.
                            fullDisableScript.append("""
                                # 关闭 Monster Plus 性能模式
                                echo "关闭 Monster Plus 性能模式..."
                                settings put system enable_vivoperf_test 0
                                setprop debug.vivo.perftest false
                                settings put secure power_save_type 0
                                settings put secure system_property_power_mode_type 0
                                settings put system power_save_type 0
                                settings put secure power_save_type 1
                                settings put system power_save_type 1
                                settings put secure system_property_power_mode_type 1
                                settings put system game_plus_mode_key 0
                                settings put system pemMonsterState 0
                                
                                # 还原后台监控
                                settings put system powermonitor 1
                                settings put system pempsmstate 1
                                
                                echo "✅ Monster Plus 性能模式已关闭！"
                            """.trimIndent())
                            fullDisableScript.append("\n")
                        }
                        
                        // 还原 Touch Boost
                        if (game.features.any { it.key == "touch_boost" && it.enabled }) {
                            // Single-line restore entries carry their own trailing newline, unlike
                            // the trimIndent blocks, which need a separate append.
                            fullDisableScript.append("settings delete system vts_game_para_adjust\n")
                        }
                        
                        // 还原网络加速
                        if (game.features.any { it.key == "game_network_boost" && it.enabled }) {
                            fullDisableScript.append("settings put global vivo_smart_cloud_acc_enable_state -1\n")
                        }
                        
                        // 还原视效增强
                        if (game.features.any { it.key == "visual_enhancement" && it.enabled }) {
                            // These three commands delete the settings keys outright instead of
                            // writing a value back.
                            fullDisableScript.append("""
                                settings delete system gamecube_hawkeye_effective
                                settings delete system vivo_display_color_mode
                                settings delete secure accessibility_display_daltonizer_enabled
                            """.trimIndent())
                            fullDisableScript.append("\n")
                        }
                        
                        // 执行还原命令
                        if (fullDisableScript.isNotEmpty()) {
                            // Nothing below depends on the outcome of this call. Once it returns,
                            // the package is removed from runningPackages, the new set is saved
                            // under running_packages, expandedGamePackage is cleared so the row
                            // collapses, and a toast is shown.
                            executeShizukuCommand(scope, fullDisableScript.toString())
                        }
                        
                        // 从运行列表中移除
                        val newRunningPackages = runningPackages.value - game.packageName
                        runningPackages.value = newRunningPackages
                        prefs.edit().putStringSet("running_packages", newRunningPackages).apply()
                        expandedGamePackage.value = null // 收起子功能区
                        Toast.makeText(context, "已终止增强并执行还原", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD32F2F))
                ) { Icon(Icons.Default.Stop, contentDescription = null, modifier = Modifier.size(18.dp)); Spacer(Modifier.width(8.dp)); Text("停止游戏增强", fontWeight = FontWeight.Bold) }
            }
        }
    }
}
