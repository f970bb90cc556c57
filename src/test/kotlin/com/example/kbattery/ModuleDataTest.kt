/*
 * Tests the module data layer under Robolectric. ModulePackager turns a ModuleItem into a zip,
 * ModuleImporter reads such a zip back from a content Uri, and ModulePreferences keeps, persists,
 * toggles and deletes modules together with their zip copies. Each test that uses
 * ModulePreferences resets its singleton first, and a reset in the middle of a test is how
 * persistence is checked. Failures surface as Result errors or thrown exceptions whose messages
 * are compared word for word.
 */
package com.example.kbattery

import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences
import com.example.kbattery.utils.ModuleImporter
import com.example.kbattery.utils.ModulePackager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ModuleDataTest {
    @Test
    fun packagesAModuleAndImportsItBack() = runBlocking {
        // The positional arguments are id, name, description, author, tags, then the enable and
        // disable commands, as the checks below read them back.
        val module = ModuleItem("fan", "Fan", "Keeps it cool", "Me", listOf("a", "b"), "echo on", "echo off")
        val path = ModulePackager.createModuleZip(context, module)
        val names = ZipFile(path).use { zip -> zip.entries().asSequence().map { it.name }.toList() }
        // Both the entry names and their order are fixed.
        assertEquals(listOf("module.prop", "start.sh", "close.sh", "README.md"), names)

        // The zip is served through a content Uri, as a picked file would be. getOrThrow turns an
        // import failure into a test error.
        val imported = ModuleImporter.importFromZip(context, contentUri(File(path).readBytes())).getOrThrow()
        assertEquals(listOf("fan", "Fan", "Keeps it cool", "Me", listOf("a", "b")),
            listOf(imported.id, imported.name, imported.description, imported.author, imported.tags))
        // endsWith allows for text before each command; each command must end with a newline.
        assertTrue(imported.enableCommand.endsWith("echo on\n") && imported.disableCommand.endsWith("echo off\n"))
        assertEquals(File(path).length(), imported.size)
        assertTrue(File(imported.zipFilePath!!).exists())

        // A module.prop without an id line must fail with exactly this message instead of
        // importing.
        val noId = ModuleImporter.importFromZip(context, contentUri(zipBytes("module.prop" to "name=x\n")))
        assertEquals("无法解析模块 ID，请检查 prop 文件格式", noId.exceptionOrNull()?.message)
    }

    @Test
    fun keepsTheModuleList() = runBlocking {
        resetSingleton(ModulePreferences::class.java)
        val modules = ModulePreferences.getInstance(context)
        // A module given by zip path is copied, byte for byte, to filesDir/modules/<id>.zip.
        val given = File(context.cacheDir, "given.zip").apply { writeBytes(zipBytes("module.prop" to "id=given")) }
        modules.addModule(ModuleItem("given", "Given", zipFilePath = given.path))
        // A module without a zip path gets one built for it. Its size must be non-zero and equal
        // to the built file's length.
        modules.addModule(ModuleItem("built", "Built", enableCommand = "echo hi"))
        // The destructuring relies on modules keeping insertion order.
        val (kept, built) = modules.modules.value
        assertEquals(File(context.filesDir, "modules/given.zip").path, kept.zipFilePath)
        assertTrue(File(kept.zipFilePath!!).readBytes().contentEquals(given.readBytes()))
        assertTrue(built.size > 0 && built.size == File(built.zipFilePath!!).length())

        // The status change must be persisted: a fresh instance must read an equal list with
        // "built" enabled.
        modules.updateModuleStatus("built", true)
        resetSingleton(ModulePreferences::class.java)
        val reread = ModulePreferences.getInstance(context)
        assertEquals(modules.modules.value, reread.modules.value)
        assertTrue(reread.modules.value[1].isEnabled)
        reread.updateModuleStatus("built", false)
        assertFalse(reread.modules.value[1].isEnabled)

        // Removing a module must also delete its zip copy.
        reread.removeModule("given")
        assertFalse(reread.isModuleExists("given") || File(kept.zipFilePath!!).exists())
        assertTrue(reread.isModuleExists("built"))
        // clearAllModules empties the list and removes the whole modules folder.
        reread.clearAllModules()
        assertTrue(reread.modules.value.isEmpty() && !File(context.filesDir, "modules").exists())
    }

    @Test
    fun refusesAMissingZip() = runBlocking {
        resetSingleton(ModulePreferences::class.java)
        // A zip path that doesn't exist must be refused with an exception, not stored. Its message
        // wraps the inner reason, which includes the path.
        val error = runCatching {
            ModulePreferences.getInstance(context).addModule(ModuleItem("gone", "Gone", zipFilePath = "/nowhere.zip"))
        }.exceptionOrNull()
        assertEquals("添加模块失败：模块 ZIP 文件不存在：/nowhere.zip", error?.message)
    }
}
