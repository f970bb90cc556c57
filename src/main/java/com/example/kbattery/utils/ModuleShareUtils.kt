/*
 * Prepares a module's zip in the app cache and offers it to other apps through the system share
 * chooser. The zip is copied from the repository when one exists there, otherwise built on the
 * spot. File work runs on the IO dispatcher, and toasts and the share intent switch to the main
 * thread.
 */
package com.example.kbattery.utils

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.core.content.FileProvider
import com.example.kbattery.data.ModuleItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object ModuleShareUtils {
    fun shareModule(context: Context, module: ModuleItem) {
        // The whole job runs in a new coroutine, so shareModule returns at once and reports
        // results only through toasts or the chooser.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val cacheDir = File(context.cacheDir, "shared_modules")
                if (!cacheDir.exists()) cacheDir.mkdirs()
                
                // 清理旧的分享文件
                cacheDir.listFiles()?.forEach { it.delete() }

                // Named by module id, so repeated shares of the same module write to the same
                // path.
                val zipFile = File(cacheDir, "${module.id}.zip")
                
                // 优先尝试从仓库复制
                val repoFile = ModulePackager.getModuleZipFile(context, module.id)
                if (repoFile != null && repoFile.exists()) {
                    repoFile.copyTo(zipFile, overwrite = true)
                } else {
                    // 如果仓库里没有，再尝试现场构建
                    try {
                        // Only a failed build stops the share here; a missing repository file
                        // alone falls through to this build.
                        val builtPath = ModulePackager.createModuleZip(context, module)
                        File(builtPath).copyTo(zipFile, overwrite = true)
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "创建模块文件失败: ${e.message}", Toast.LENGTH_SHORT).show()
                        }
                        // Leaves the coroutine after the build-failure toast, so the outer catch
                        // never shows a second toast.
                        return@launch
                    }
                }

                withContext(Dispatchers.Main) {
                    // The authority must match a FileProvider declared in the manifest, and the
                    // file must lie under its configured paths, or this throws into the outer
                    // catch.
                    val uri = FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        zipFile
                    )

                    val intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_STREAM, uri)
                        type = "application/zip"
                        // Lets the receiving app read the content URI without file permissions.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        putExtra(Intent.EXTRA_TITLE, "分享 Kbattery 模块：${module.name}")
                    }
                    
                    context.startActivity(Intent.createChooser(intent, "分享模块给他人"))
                }
            } catch (e: Exception) {
                // Catches copy, directory and URI errors alike and shows their message.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "准备分享文件失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
