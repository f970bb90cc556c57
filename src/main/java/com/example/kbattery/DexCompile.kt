package com.example.kbattery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val startCompileLabel: @Composable RowScope.() -> Unit = { Text("开始编译") }
internal val systemCompileLabel: @Composable RowScope.() -> Unit = { Text("系统编译") }

/**
 * This app's compile task. It outlives the screen that started it, so it also keeps its progress
 * here for a later screen to attach to.
 */
private object CompileTask {
    var job: Job? = null
    @Volatile var currentApp = ""
    @Volatile var compiledApps = 0
    @Volatile var totalApps = 0
    @Volatile var statusText = ""
}

/** Whether this app's compile task is still running. */
internal fun isCompileTaskRunning(): Boolean = CompileTask.job?.isActive == true

/**
 * Closes the compile dialog, shows the progress dialog, and compiles every installed package with
 * `cmd package compile`, one by one. The first failure ends it with a status that says 失败.
 */
internal fun executeDexCompile(
    showCompileDialog: MutableState<Boolean>,
    showCompileProgress: MutableState<Boolean>,
    isCompileRunning: MutableState<Boolean>,
    compileProgress: MutableState<Float>,
    compileCurrentApp: MutableState<String>,
    compileCompiledApps: MutableState<Int>,
    compileStatusText: MutableState<String>,
    compileTotalApps: MutableState<Int>
) {
    fun report(app: String, compiled: Int, total: Int, status: String) {
        CompileTask.currentApp = app
        CompileTask.compiledApps = compiled
        CompileTask.totalApps = total
        CompileTask.statusText = status
        compileCurrentApp.value = app
        compileCompiledApps.value = compiled
        compileTotalApps.value = total
        compileProgress.value = if (total > 0) compiled.toFloat() / total else 0f
        compileStatusText.value = status
    }
    showCompileDialog.value = false
    showCompileProgress.value = true
    isCompileRunning.value = true
    report("", 0, 0, "正在获取应用列表...")
    CompileTask.job = CoroutineScope(Dispatchers.IO).launch {
        try {
            val packages = shizukuShell("pm list packages").lines()
                .filter { it.startsWith("package:") }
                .map { it.removePrefix("package:").trim() }
            packages.forEachIndexed { index, packageName ->
                report(packageName, index, packages.size, "正在编译...")
                val output = shizukuShell("cmd package compile -m speed -f $packageName")
                if (!output.contains("Success")) throw Exception("$packageName: ${output.trim()}")
            }
            report("", packages.size, packages.size, "编译完成!")
        } catch (e: Exception) {
            report(CompileTask.currentApp, CompileTask.compiledApps, CompileTask.totalApps, "编译失败: ${e.message}")
        } finally {
            isCompileRunning.value = false
        }
    }
}

/** Shows the progress dialog for the compile that is already running and follows it until it ends. */
internal fun attachToExistingCompile(
    showCompileDialog: MutableState<Boolean>,
    showCompileProgress: MutableState<Boolean>,
    isCompileRunning: MutableState<Boolean>,
    compileProgress: MutableState<Float>,
    compileCompiledApps: MutableState<Int>,
    compileStatusText: MutableState<String>,
    compileTotalApps: MutableState<Int>,
    compileCurrentApp: MutableState<String>
) {
    showCompileDialog.value = false
    showCompileProgress.value = true
    isCompileRunning.value = true
    CoroutineScope(Dispatchers.IO).launch {
        attachToExistingCompileTotals(CompileTask.totalApps, compileTotalApps, compileStatusText)
        do {
            val running = isCompileTaskRunning()
            attachToExistingCompileProgress(
                CompileTask.currentApp, CompileTask.compiledApps, CompileTask.totalApps, if (running) 1 else 0,
                compileCurrentApp, compileCompiledApps, compileProgress, compileStatusText
            )
            if (running) delay(300)
        } while (running)
        // a compile that failed keeps its own word for it
        if (CompileTask.statusText.contains("失败")) compileStatusText.value = CompileTask.statusText
        isCompileRunning.value = false
    }
}

/**
 * Runs the system's background dexopt, puts its output lines in compileOutputList, opens the
 * command-output dialog on them and reports the outcome.
 */
internal fun executeSystemCompile(
    compileOutputList: MutableState<List<String>>,
    commandOutputTitle: MutableState<String>,
    showCommandOutput: MutableState<Boolean>,
    onResult: (success: Boolean, message: String) -> Unit
) {
    CoroutineScope(Dispatchers.IO).launch {
        val output = runCatching { shizukuShell("cmd package bg-dexopt-job") }
        val lines = output.getOrElse { "错误信息：${it.message}" }.lines().filter { it.isNotBlank() }
        val success = output.getOrNull()?.contains("Success") == true
        withContext(Dispatchers.Main) {
            compileOutputList.value = lines
            commandOutputTitle.value = "系统编译输出"
            showCommandOutput.value = true
            onResult(success, if (success) "系统编译完成" else "系统编译失败")
        }
    }
}
