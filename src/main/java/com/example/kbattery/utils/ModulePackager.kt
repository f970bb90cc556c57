/*
 * Writes a module's metadata and shell commands into a ZIP under the app's private files
 * directory, and later finds that ZIP again by module id. createModuleZip builds four text entries
 * from one ModuleItem on the IO dispatcher and returns the archive's absolute path. hasModuleZip
 * and getModuleZipFile rebuild the same modules/<id>.zip path, so all three must keep that naming
 * in step.
 */
package com.example.kbattery.utils

import android.content.Context
import com.example.kbattery.data.ModuleItem
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 模块打包工具
 */
object ModulePackager {
    
    /**
     * 创建模块 ZIP 包
     * @param context Android Context
     * @param module 模块信息
     * @return 返回 ZIP 文件路径
     */
    suspend fun createModuleZip(
        context: Context,
        module: ModuleItem
    ): String = withContext(Dispatchers.IO) {
        // Any failure while creating the directory, opening the file or writing entries is caught
        // here and rethrown below.
        try {
            val modulesDir = File(context.filesDir, "modules")
            if (!modulesDir.exists()) {
                modulesDir.mkdirs()
            }
            
            // For id "abc" this is filesDir/modules/abc.zip; an existing file of that name is
            // truncated and replaced.
            val zipFile = File(modulesDir, "${module.id}.zip")
            
            // use closes the stream even if a write throws, which also finishes the ZIP's central
            // directory on success.
            ZipOutputStream(zipFile.outputStream()).use { zos ->
                // 1. 创建 module.prop
                val modulePropContent = buildString {
                    appendLine("# 模块属性文件")
                    // Lines are key=value; the tags line is written only when tags is non-empty,
                    // so ["a","b"] gives tags=a,b.
                    appendLine("id=${module.id}")
                    appendLine("name=${module.name}")
                    appendLine("miaoshu=${module.description}")
                    appendLine("author=${module.author}")
                    if (module.tags.isNotEmpty()) {
                        appendLine("tags=${module.tags.joinToString(",")}")
                    }
                }
                
                // Each entry is opened, written and closed before the next one starts, because
                // ZipOutputStream writes one entry at a time.
                zos.putNextEntry(ZipEntry("module.prop"))
                // Kotlin's toByteArray() encodes as UTF-8, so the Chinese text is stored as UTF-8.
                zos.write(modulePropContent.toByteArray())
                zos.closeEntry()
                
                // 2. 创建 start.sh
                zos.putNextEntry(ZipEntry("start.sh"))
                zos.write("#!/system/bin/sh\n".toByteArray())
                zos.write("# 模块开启脚本\n".toByteArray())
                zos.write("# 作者: ${module.author}\n\n".toByteArray())
                // isNotBlank treats a whitespace-only command as empty, so the placeholder comment
                // is written instead.
                if (module.enableCommand.isNotBlank()) {
                    zos.write(module.enableCommand.toByteArray())
                } else {
                    zos.write("# 暂无开启命令\n".toByteArray())
                }
                // Adds a final newline whether or not the command already ended with one.
                zos.write("\n".toByteArray())
                zos.closeEntry()
                
                // 3. 创建 close.sh
                zos.putNextEntry(ZipEntry("close.sh"))
                zos.write("#!/system/bin/sh\n".toByteArray())
                zos.write("# 模块关闭脚本\n".toByteArray())
                zos.write("# 作者: ${module.author}\n\n".toByteArray())
                if (module.disableCommand.isNotBlank()) {
                    zos.write(module.disableCommand.toByteArray())
                } else {
                    zos.write("# 暂无关闭命令\n".toByteArray())
                }
                zos.write("\n".toByteArray())
                zos.closeEntry()
                
                // 4. 创建 README.md
                zos.putNextEntry(ZipEntry("README.md"))
                zos.write("# ${module.name}\n\n".toByteArray())
                zos.write("**作者:** ${module.author}\n\n".toByteArray())
                if (module.tags.isNotEmpty()) {
                    // README separates tags with ", " while module.prop uses "," alone.
                    zos.write("**标签:** ${module.tags.joinToString(", ")}\n\n".toByteArray())
                }
                zos.write("## 描述\n\n".toByteArray())
                zos.write("${module.description}\n\n".toByteArray())
                zos.write("## 使用说明\n\n".toByteArray())
                // Command sections appear only for non-blank commands, so a module with neither
                // gets no usage blocks.
                if (module.enableCommand.isNotBlank()) {
                    zos.write("### 开启命令\n```\n${module.enableCommand}\n```\n\n".toByteArray())
                }
                if (module.disableCommand.isNotBlank()) {
                    zos.write("### 关闭命令\n```\n${module.disableCommand}\n```\n\n".toByteArray())
                }
                zos.closeEntry()
            }
            
            // Returned only after use has closed the stream, so the file on disk is complete.
            zipFile.absolutePath
        } catch (e: Exception) {
            // Only the original message is carried into the new exception.
            throw Exception("创建模块 ZIP 失败: ${e.message}")
        }
    }
    
    /**
     * 检查模块是否有 ZIP 包
     */
    fun hasModuleZip(context: Context, moduleId: String): Boolean {
        val modulesDir = File(context.filesDir, "modules")
        val zipFile = File(modulesDir, "$moduleId.zip")
        // Checks only that the file exists, not that it is a readable ZIP.
        return zipFile.exists()
    }
    
    /**
     * 获取模块 ZIP 文件
     */
    fun getModuleZipFile(context: Context, moduleId: String): File? {
        val modulesDir = File(context.filesDir, "modules")
        val zipFile = File(modulesDir, "$moduleId.zip")
        // Returns null rather than a File when no archive has been created for this id.
        return if (zipFile.exists()) zipFile else null
    }
}
