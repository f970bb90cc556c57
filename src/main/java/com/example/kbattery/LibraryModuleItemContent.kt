/*
 * Renders one imported module as a card in a lazy list, looking it up by index in the shared
 * module list. Toggling needs Shizuku to be both activated and permitted. It then starts two
 * independent IO coroutines: one saves the enabled flag, and the other runs the module's command,
 * which receives the shared output title, content and visibility state. Deleting runs on IO, while
 * sharing runs on the calling thread.
 */
package com.example.kbattery

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences
import com.example.kbattery.ui.components.ModuleCard
import com.example.kbattery.utils.ModuleShareUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LibraryModuleItemContent(
    private val shizukuActivated: Boolean,
    private val shizukuPermission: Boolean,
    private val context: Context,
    private val modulePreferences: ModulePreferences,
    private val commandOutputTitle: MutableState<String>,
    private val commandOutputContent: MutableState<String>,
    private val showCommandOutput: MutableState<Boolean>,
    private val cardBackgroundAlpha: Float,
    private val importedModules: MutableState<List<ModuleItem>>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within the current value of importedModules, which is read again on
        // each recomposition.
        val module = importedModules.value[index]
        Spacer(Modifier.height(8.dp))
        ModuleCard(
            module = module,
            onToggle = { enabled ->
                if (shizukuActivated && shizukuPermission) {
                    // The save and the command are separate launches with no ordering between
                    // them, so the command may run before or after the preference is written.
                    CoroutineScope(Dispatchers.IO).launch { setModuleEnabled(modulePreferences, module, enabled) }
                    CoroutineScope(Dispatchers.IO).launch {
                        runModuleCommand(
                            enabled,
                            module,
                            commandOutputTitle,
                            commandOutputContent,
                            showCommandOutput
                        )
                    }
                } else {
                    // Without both activation and permission, nothing is saved or run; only a
                    // short toast is shown.
                    Toast.makeText(context, "请先激活 Shizuku", Toast.LENGTH_SHORT).show()
                }
            },
            onDelete = {
                CoroutineScope(Dispatchers.IO).launch { deleteModule(modulePreferences, module, context) }
            },
            onShare = {
                ModuleShareUtils.shareModule(context, module)
            },
            cardBackgroundAlpha = cardBackgroundAlpha
        )
    }
}
