/*
 * Keeps the list of imported modules in a Compose state that the UI can observe, and persists it
 * as JSON in private SharedPreferences. The module ZIPs are kept as files. The list is read once,
 * when the single instance is built. Add, remove, status update and clear each run under one mutex
 * on the IO dispatcher. Each builds a new list, replaces the state value and then saves, so the
 * saved JSON follows the latest state.
 */
package com.example.kbattery.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.example.kbattery.utils.JsonSerializer
import com.example.kbattery.utils.ModulePackager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ModulePreferences private constructor(context: Context) {
    /**
     * The application context is kept so the singleton does not hold on to whichever context first
     * asked for it.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(
        PREF_NAME, Context.MODE_PRIVATE
    )
    /**
     * Copied ZIPs are stored here as "<id>.zip".
     */
    private val modulesDir: File = File(appContext.filesDir, "modules")
    
    /**
     * The list is replaced, never changed in place, so a new value is assigned and observers see
     * each change.
     */
    val modules: MutableState<List<ModuleItem>> = mutableStateOf(emptyList())
    // Each change copies the list and writes it back, so changes take turns and none is lost.
    private val listLock = Mutex()
    
    companion object {
        private const val PREF_NAME = "module_preferences"
        private const val KEY_MODULES = "imported_modules"
        
        @Volatile
        private var instance: ModulePreferences? = null
        
        fun getInstance(context: Context): ModulePreferences {
            // Double-checked locking: the volatile read skips the lock once built, and the second
            // check inside stops two threads from each building an instance.
            return instance ?: synchronized(this) {
                instance ?: ModulePreferences(context).also { instance = it }
            }
        }
    }
    
    init {
        loadModules()
    }
    
    private fun ensureModulesDir() {
        if (!modulesDir.exists()) {
            modulesDir.mkdirs()
        }
    }
    
    private fun loadModules() {
        try {
            // An absent key reads as an empty string, so a first launch keeps the initial empty
            // list.
            val json = prefs.getString(KEY_MODULES, "") ?: ""
            if (json.isNotBlank()) {
                val list = JsonSerializer.deserialize(json)
                modules.value = list
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any unreadable JSON leaves the list empty rather than failing construction.
            modules.value = emptyList()
        }
    }
    
    private suspend fun saveModules() = withContext(Dispatchers.IO) {
        try {
            val json = JsonSerializer.serialize(modules.value)
            // apply() writes in the background; errors here are only printed, so state and storage
            // can differ.
            prefs.edit().putString(KEY_MODULES, json).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    suspend fun addModule(module: ModuleItem) = listLock.withLock { withContext(Dispatchers.IO) {
        try {
            val currentList = modules.value.toMutableList()
            
            // A null or blank path chooses packaging; any other path is copied.
            val moduleWithPath = if (module.zipFilePath.isNullOrBlank()) {
                // No ZIP supplied: package the module into one
                val zipPath = ModulePackager.createModuleZip(appContext, module)
                val zipFile = File(zipPath)
                module.copy(
                    size = zipFile.length(),
                    zipFilePath = zipPath
                )
            } else {
                // Copy the supplied ZIP into the app's modules directory
                ensureModulesDir()
                val sourceFile = File(module.zipFilePath)
                if (!sourceFile.exists()) {
                    throw Exception("模块 ZIP 文件不存在：${module.zipFilePath}")
                }
                
                // The file is named by id with overwrite, so adding the same id again replaces the
                // file while the list gains a second entry.
                val destFile = File(modulesDir, "${module.id}.zip")
                sourceFile.copyTo(destFile, overwrite = true)
                
                module.copy(zipFilePath = destFile.absolutePath)
            }
            
            // No id check is made here.
            currentList.add(moduleWithPath)
            modules.value = currentList
            saveModules()
        } catch (e: Exception) {
            // Any failure is rethrown as a plain Exception carrying only the message.
            throw Exception("添加模块失败：${e.message}")
        }
    } }
    
    suspend fun removeModule(moduleId: String) = listLock.withLock { withContext(Dispatchers.IO) {
        try {
            val module = modules.value.find { it.id == moduleId }
            // The file goes first; if deletion throws, the list is left unchanged.
            module?.zipFilePath?.let { path ->
                val file = File(path)
                if (file.exists()) {
                    file.delete()
                }
            }
            
            val currentList = modules.value.toMutableList()
            // Removes every entry with this id; an unknown id leaves the list as it was but still
            // saves.
            currentList.removeAll { it.id == moduleId }
            modules.value = currentList
            saveModules()
        } catch (e: Exception) {
            throw Exception("删除模块失败：${e.message}")
        }
    } }
    
    suspend fun updateModuleStatus(moduleId: String, isEnabled: Boolean) = listLock.withLock { withContext(Dispatchers.IO) {
        try {
            val currentList = modules.value.toMutableList()
            val index = currentList.indexOfFirst { it.id == moduleId }
            
            // An unknown id changes and saves nothing, and errors are not passed on.
            if (index >= 0) {
                val module = currentList[index]
                currentList[index] = module.copy(isEnabled = isEnabled)
                modules.value = currentList
                saveModules()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    } }
    
    /**
     * Reads without the lock, so it sees whatever list was last assigned.
     */
    fun isModuleExists(moduleId: String): Boolean {
        return modules.value.any { it.id == moduleId }
    }
    
    suspend fun clearAllModules() = listLock.withLock { withContext(Dispatchers.IO) {
        try {
            // Deletes every copied ZIP along with the directory; ensureModulesDir recreates it on
            // the next copy.
            modulesDir.deleteRecursively()
            modules.value = emptyList()
            saveModules()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    } }
}
