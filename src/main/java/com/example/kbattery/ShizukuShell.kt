package com.example.kbattery

import android.content.Context
import android.content.res.AssetManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import rikka.shizuku.Shizuku

/**
 * Runs [script] with Shizuku's sh, [input] on its stdin, and returns what it printed (stdout and
 * stderr). Blocks until the shell exits, so it belongs off the main thread.
 */
internal fun shizukuShell(script: String, input: ByteArray = ByteArray(0)): String {
    val process = Shizuku.newProcess(arrayOf("sh", "-c", "exec 2>&1\n$script"), null, null)
    process.outputStream.use { it.write(input) }
    val output = process.inputStream.bufferedReader().use { it.readText() }
    process.waitFor()
    return output
}

/** Runs one command through Shizuku's sh off the main thread; a failure is only logged. */
internal fun runShellCommand(command: String) = executeShizukuCommand(CoroutineScope(Dispatchers.IO), command)

/**
 * Copies the asset [name] to the cache and installs it with `pm install`, streaming the APK on
 * stdin. Throws with pm's answer when it is not Success.
 */
internal fun installApkFromAssets(context: Context, assets: AssetManager, name: String, isInstalling: Boolean) {
    val apk = File(context.cacheDir, name)
    assets.open(name).use { input -> apk.outputStream().use { input.copyTo(it) } }
    val output = shizukuShell("pm install -r -S ${apk.length()}", apk.readBytes())
    if (!output.contains("Success")) throw Exception(output.trim())
}
