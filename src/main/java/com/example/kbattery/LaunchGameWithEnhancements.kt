/*
 * Launches an imported game, then builds one shell script from the enhancement features the caller
 * enabled and runs it. The steps follow a fixed order. First the expanded card is collapsed and
 * the package is marked as running, both in the Compose state and under "running_packages" in
 * SharedPreferences. After a pause the launch intent is started, and after a second pause one
 * script block is appended for each recognised feature key. The script then goes to
 * executeShizukuCommand. The running set is shared state: it is written before the launch and
 * rolled back if the package has no launch intent.
 */
package com.example.kbattery

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// 启动游戏并应用增强功能
internal suspend fun launchGameWithEnhancements(
    target: ImportedGame,
    prefs: SharedPreferences,
    packageManager: PackageManager,
    context: Context,
    enabledFeatures: List<FeatureItem>,
    expandedGamePackage: MutableState<String?>,
    runningPackages: MutableState<Set<String>>,
    scope: CoroutineScope
) {
    // 收起展开的卡片
    expandedGamePackage.value = null

    // 添加到运行状态
    val newRunning = runningPackages.value + target.packageName
    // Adding a package that is already in the set leaves the set unchanged, so repeated launches
    // never create duplicate entries.
    runningPackages.value = newRunning
    // The same set is saved so the running mark persists. apply() updates memory at once and
    // writes to disk asynchronously, so no result is checked.
    prefs.edit()
        .putStringSet("running_packages", newRunning)
        .apply()

    // Suspends the coroutine for 1.5 s without blocking a thread. This pause comes after the
    // running mark is stored and before the launch intent is looked up.
    delay(1500L)

    // 启动游戏
    val launchIntent = packageManager.getLaunchIntentForPackage(target.packageName)
    // The package was already added to the running set and saved before this check, so it is taken
    // out again when nothing can be started.
    if (launchIntent == null) {
        // Reads the current state value rather than newRunning, so the removal acts on whatever
        // the set holds after the delay.
        runningPackages.value = runningPackages.value - target.packageName
        prefs.edit().putStringSet("running_packages", runningPackages.value).apply()
        // The function returns right after this Toast, so no script is built, no notification is
        // shown and no enhancement is applied.
        Toast.makeText(context, "未找到可启动入口", Toast.LENGTH_SHORT).show()
        return
    }
    // This is reached only with a non-null intent from getLaunchIntentForPackage.
    context.startActivity(launchIntent)

    // The script runs only after this second pause, so about 6.5 s pass between the call and any
    // settings change.
    delay(5000L) // 等待启动

    // 构建完整执行脚本
    val fullScript = StringBuilder()
    // Blocks are appended after this interpreter line in a fixed order: driver, Monster Plus,
    // compile, touch, network, visual. A key that is absent adds nothing.
    fullScript.append("#!/system/bin/sh\n\n")

    // 游戏驱动控制：修改开发者驱动配置，恢复production为空
    if (enabledFeatures.any { it.key == "game_driver_switch" }) {
        // 以下为开发者驱动配置脚本，包名为当前启动游戏
        val currentPkg = target.packageName
        // Inside this raw string, ${'$'} yields a literal dollar sign for the shell, while
        // $currentPkg is filled in by Kotlin. BATCH_MODE is "false", so only the launched package
        // is checked against pm list packages, and an exact line match is required. For "com.a.b",
        // APP_LIST is that single line and PKG_STR becomes "com.a.b" once the newline is turned
        // into a trailing comma that sed then removes. If the package is not installed, a skip
        // line is logged and the prerelease opt-in list is set to an empty string.
        fullScript.append("""# 定义输出文件路径并创建父目录
                                                                OUTPUT_FILE="/sdcard/driver_opt_developer.log"
                                                                mkdir -p "${'$'}(dirname "${'$'}OUTPUT_FILE")"
                                                                
                                                                # 定义模式变量（true=批量提取用户应用，false=指定包名）
                                                                BATCH_MODE="false"
                                                                # 指定包名（当前游戏）
                                                                SPECIFIC_PACKAGES="$currentPkg"
                                                                
                                                                get_valid_packages() {
                                                                    if [ "${'$'}BATCH_MODE" = "true" ]; then
                                                                        RAW_PACKAGES=${'$'}(pm list packages -3 2>/dev/null | sed 's/package://g' | grep -v '^${'$'}' | grep -E '^[a-zA-Z0-9_\.]+${'$'}')
                                                                        VALID_PACKAGES=""
                                                                        for pkg in ${'$'}RAW_PACKAGES; do
                                                                            if pm list packages "${'$'}pkg" 2>/dev/null | grep -q "^package:${'$'}pkg${'$'}"; then
                                                                                VALID_PACKAGES="${'$'}VALID_PACKAGES ${'$'}pkg"
                                                                            fi
                                                                        done
                                                                    else
                                                                        VALID_PACKAGES=""
                                                                        for pkg in ${'$'}SPECIFIC_PACKAGES; do
                                                                            if pm list packages "${'$'}pkg" 2>/dev/null | grep -q "^package:${'$'}pkg${'$'}"; then
                                                                                VALID_PACKAGES="${'$'}VALID_PACKAGES ${'$'}pkg"
                                                                            else
                                                                                echo "❌ 跳过无效包名：${'$'}pkg（应用未安装）" >> "${'$'}OUTPUT_FILE"
                                                                            fi
                                                                        done
                                                                    fi
                                                                    echo "${'$'}VALID_PACKAGES" | tr ' ' '\n' | sort | uniq | grep -v '^${'$'}'
                                                                }
                                                                
                                                                APP_LIST=${'$'}(get_valid_packages)
                                                                VALID_COUNT=${'$'}(echo "${'$'}APP_LIST" | wc -l)
                                                                echo "✅ 共找到 ${'$'}VALID_COUNT 个有效应用包名"
                                                                echo "==================================================" >> "${'$'}OUTPUT_FILE"
                                                                echo "" >> "${'$'}OUTPUT_FILE"
                                                                
                                                                PKG_STR=${'$'}(echo "${'$'}APP_LIST" | tr '\n' ',' | sed 's/,${'$'}//')
                                                                
                                                                # 前置清空其他两个驱动配置
                                                                settings put global updatable_driver_production_opt_in_apps ""
                                                                settings put global updatable_driver_production_opt_out_apps ""
                                                                # 开发者驱动程序授权
                                                                settings put global updatable_driver_prerelease_opt_in_apps "${'$'}PKG_STR"
                                                                echo "✅ 已设置开发者驱动授权包名：${'$'}PKG_STR" >> "${'$'}OUTPUT_FILE"
                                                            """.trimIndent())
        // trimIndent removes the last line when it is blank, so the block ends without a newline.
        // This append keeps the next block on its own line.
        fullScript.append("\n")
    }

    // Monster Plus Mode
    if (enabledFeatures.any { it.key == "monster_plus" }) {
        // The settings are applied in order, and each settings put replaces the stored value, so
        // the last write of a repeated key is the one that holds. Here that leaves power_save_type
        // at 7 in both secure and system, and system_property_power_mode_type at 7.
        fullScript.append("""
            # Monster Plus 性能模式
            echo "启用 Monster Plus 性能模式..."
            settings put system enable_vivoperf_test 1
            setprop debug.vivo.perftest true
            settings put secure power_save_type 7
            settings put secure system_property_power_mode_type 7
            settings put system power_save_type 7
            settings put secure power_save_type 5
            settings put system power_save_type 5
            settings put secure system_property_power_mode_type 7
            settings put system game_plus_mode_key 1
            settings put system pemMonsterState 1
            settings put secure power_save_type 7
            settings put secure system_property_power_mode_type 7
            settings put system power_save_type 7
            
            # 关闭后台省电限制
            settings put system powermonitor 0
            settings put system pempsmstate 0
            
            echo "✅ Monster Plus 性能模式已启用！"
        """.trimIndent())
        // This adds the newline that trimIndent removed, for the same reason as in the driver
        // block.
        fullScript.append("\n")
    }

    // 加速编译
    if (enabledFeatures.any { it.key == "compile_boot" }) {
        // Single-line features carry their own trailing newline inside the literal, so no separate
        // append is needed.
        fullScript.append("cmd package bg-dexopt-job\n")
    }

    // 触控提升
    if (enabledFeatures.any { it.key == "touch_boost" }) {
        // The value string is written exactly as shown, as one comma-separated argument.
        fullScript.append("settings put system vts_game_para_adjust 1,7,7,7\n")
    }

    // 游戏联网加速
    if (enabledFeatures.any { it.key == "game_network_boost" }) {
        // Only enables the setting; nothing in this function turns it off again.
        fullScript.append("settings put global vivo_smart_cloud_acc_enable_state 1\n")
    }

    // 画面增强
    if (enabledFeatures.any { it.key == "visual_enhancement" }) {
        // Writes two system keys and two secure accessibility keys. The numeric values are passed
        // through unchanged.
        fullScript.append("""
            settings put system gamecube_hawkeye_effective 1
            settings put system vivo_display_color_mode 272
            settings put secure accessibility_display_daltonizer_enabled 1
            settings put secure accessibility_display_daltonizer 1036
        """.trimIndent())
        // Ends the last block with a newline, matching the other multi-line blocks.
        fullScript.append("\n")
    }

    // 执行脚本
    if (fullScript.isNotEmpty()) {
        // The whole script is handed over as one string, together with the caller's scope.
        executeShizukuCommand(scope, fullScript.toString())
    }

    // The message depends only on the list, not on which blocks were appended. With names "A" and
    // "B" it reads "已执行：A、B", and with an empty list it is the fixed "game started" text.
    val msg = if (enabledFeatures.isEmpty()) "游戏已启动，未启用增强功能"
    else "已执行：${enabledFeatures.joinToString("、") { it.name }}"

    // For appName "Foo" the title becomes "Foo 增强已应用", and the body is the same msg that the Toast
    // shows.
    showEnhancementNotification(context, "${target.appName} 增强已应用", msg)
    // Toast.makeText needs a thread with a Looper, so this function must resume on such a thread.
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
