/*
 * Imports a module packaged as a zip from a content Uri. The bytes are copied into a cache file,
 * the archive's entries are scanned for start.sh, close.sh and a .prop file, and the prop text is
 * parsed line by line into the fields of a ModuleItem. importFromZip runs these steps in order and
 * wraps the outcome in a Result: on success the cache copy is kept and its path stored in the
 * item, and on failure it is deleted.
 */
package com.example.kbattery.utils

import android.content.Context
import android.net.Uri
import com.example.kbattery.data.ModuleItem
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * 模块导入工具类
 * 用于从 ZIP 压缩包解析并导入模块
 */
object ModuleImporter {

    /**
     * Holds the values read from the prop text until parseZipFile copies them into a ModuleItem.
     */
    private data class ModuleInfo(
        val name: String,
        val description: String,
        val id: String,
        val author: String,
        val tags: List<String>
    )

    /**
     * 从 Uri 导入模块
     * @param context 上下文
     * @param uri 模块压缩包 Uri
     * @return 导入结果，成功返回 ModuleItem，失败返回异常
     */
    fun importFromZip(context: Context, uri: Uri): Result<ModuleItem> {
        /**
         * Declared outside the try so the catch block can delete a copy made before a later step
         * threw.
         */
        var tempZipFile: File? = null
        return try {
            // 创建临时文件来存储压缩包
            tempZipFile = copyUriToFile(context, uri)

            // 解析模块信息
            val moduleItem = parseZipFile(tempZipFile)

            // A zip with no .prop entry, a blank one, or one without an id= line ends here as a
            // failure.
            if (moduleItem.id.isEmpty()) {
                tempZipFile.delete()
                return Result.failure(Exception("无法解析模块 ID，请检查 prop 文件格式"))
            }

            // 更新模块信息，设置压缩包路径
            Result.success(moduleItem.copy(
                zipFilePath = tempZipFile.absolutePath
            ))
        } catch (e: Exception) {
            // Any exception in the copy or parse steps becomes a failure whose message is prefixed
            // to the original one. The copied zip is dropped.
            tempZipFile?.delete()
            // Only the message of the caught exception is kept; the exception itself is not
            // attached as the cause.
            Result.failure(Exception("导入失败：${e.message}"))
        }
    }

    /**
     * 复制 Uri 到临时文件
     */
    private fun copyUriToFile(context: Context, uri: Uri): File {
        // A null stream from the resolver is turned into an exception, which importFromZip reports
        // as a failure.
        val inputStream: InputStream = context.contentResolver.openInputStream(uri)
            ?: throw Exception("无法打开文件")

        // The copy is named after the current time in milliseconds and lives in the app's cache
        // directory.
        val tempFile = File(context.cacheDir, "module_${System.currentTimeMillis()}.zip")
        val outputStream = FileOutputStream(tempFile)
        // The nested use calls close both streams after copyTo, including when copying throws.
        inputStream.use { input: InputStream ->
            outputStream.use { output: FileOutputStream ->
                input.copyTo(output)
            }
        }
        return tempFile
    }

    /**
     * 解析 ZIP 文件内容并创建 ModuleItem
     */
    private fun parseZipFile(zipFile: File): ModuleItem {
        val zip = ZipFile(zipFile)
        var startShContent: String = ""
        var closeShContent: String = ""
        var propContent: String = ""

        return zip.use { z ->
            z.entries().iterator().asSequence().forEach { entry ->
                when {
                    // Matches only entries whose full name is exactly start.sh, so a copy inside a
                    // folder is ignored; its text becomes the enable command.
                    entry.name == "start.sh" -> {
                        startShContent = z.getInputStream(entry).bufferedReader().use { it.readText() }
                    }
                    entry.name == "close.sh" -> {
                        closeShContent = z.getInputStream(entry).bufferedReader().use { it.readText() }
                    }
                    // Any entry ending in .prop matches, in any folder. If several match, the last
                    // one in entry order wins, because each read overwrites propContent.
                    entry.name.endsWith(".prop") && !entry.name.startsWith("/") -> {
                        propContent = z.getInputStream(entry).bufferedReader().use { it.readText() }
                    }
                }
            }

            // 解析 prop 内容获取模块信息
            val moduleInfo: ModuleInfo = parsePropContent(propContent)

            // 创建 ModuleItem
            ModuleItem(
                id = moduleInfo.id,
                name = moduleInfo.name,
                description = moduleInfo.description,
                author = moduleInfo.author,
                size = zipFile.length(),
                tags = moduleInfo.tags,
                enableCommand = startShContent,
                disableCommand = closeShContent
            )
        }
    }

    /**
     * 解析 prop 文件内容
     */
    private fun parsePropContent(propContent: String): ModuleInfo {
        // Blank prop text yields an empty id, which importFromZip rejects.
        if (propContent.isBlank()) {
            return ModuleInfo(
                name = "",
                description = "",
                id = "",
                author = "未知作者",
                tags = emptyList()
            )
        }

        var name: String = ""
        var description: String = ""
        var id: String = ""
        var author: String = "未知作者"
        val tags = mutableListOf<String>()

        // 逐行解析 key=value
        propContent.lines().forEach { line: String ->
            val trimmedLine = line.trim()
            // Lines starting with # are skipped, and keys not listed below are ignored.
            if (trimmedLine.isNotBlank() && !trimmedLine.startsWith("#")) {
                when {
                    // Keys match by prefix on the trimmed line, so "  id= abc " gives id "abc",
                    // but "id = abc" matches no key. A repeated key keeps its last value.
                    trimmedLine.startsWith("name=") -> {
                        name = trimmedLine.substringAfter("name=").trim()
                    }
                    trimmedLine.startsWith("miaoshu=") -> {
                        description = trimmedLine.substringAfter("miaoshu=").trim()
                    }
                    trimmedLine.startsWith("id=") -> {
                        id = trimmedLine.substringAfter("id=").trim()
                    }
                    trimmedLine.startsWith("author=") -> {
                        author = trimmedLine.substringAfter("author=").trim()
                    }
                    trimmedLine.startsWith("tags=") -> {
                        val tagsStr = trimmedLine.substringAfter("tags=").trim()
                        // Tags add up across repeated lines; "tags=a, ,b" adds a and b.
                        tags.addAll(tagsStr.split(",").map { it.trim() }.filter { it.isNotEmpty() })
                    }
                }
            }
        }

        return ModuleInfo(name, description, id, author, tags)
    }
}
