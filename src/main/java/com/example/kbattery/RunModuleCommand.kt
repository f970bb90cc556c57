/*
 * Runs a module's enable or disable command through a Shizuku shell and writes the result into
 * three Compose states that drive an output dialog. A nonzero exit code or any exception,
 * including a failing Shizuku call, leads to the failure display. Both displays are set on the
 * main thread.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState
import com.example.kbattery.data.ModuleItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

internal suspend fun runModuleCommand(
    checked: Boolean,
    module: ModuleItem,
    commandOutputTitle: MutableState<String>,
    commandOutputContent: MutableState<String>,
    showCommandOutput: MutableState<Boolean>
) {
    try {
        // The command is written to a bare sh on stdin, so the shell parses the whole string
        // rather than it being split into arguments.
        val process = Shizuku.newProcess(arrayOf("sh"), null, null)
        process.outputStream.write(
            ((if (checked) module.enableCommand else module.disableCommand) + "\n").toByteArray()
        )
        process.outputStream.flush()
        // Closing stdin lets sh exit after the one command; without it the reads below would wait
        // forever.
        process.outputStream.close()
        // Reads stdout and stderr fully before `waitFor`, so a full pipe cannot stall the process.
        val output = process.inputStream.bufferedReader().use { it.readText() }
        val error = process.errorStream.bufferedReader().use { it.readText() }
        // A nonzero exit status is a failure, shown with the error stream and then the output.
        val exitCode = process.waitFor()
        if (exitCode != 0) throw Exception("退出码 $exitCode\n$error$output".trimEnd())
        withContext(Dispatchers.Main) {
            showCommandOutputSuccess(
                checked,
                module,
                output,
                commandOutputTitle,
                commandOutputContent,
                showCommandOutput
            )
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showCommandOutputFailure(
                checked,
                module,
                e,
                commandOutputTitle,
                commandOutputContent,
                showCommandOutput
            )
        }
    }
}
