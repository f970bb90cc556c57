/*
 * Collects the inputs for a new module (name, author, description, tags, enable and disable
 * scripts) in state held by this composable, and passes each value down to a card together with a
 * lambda that writes it back. Each edit reassigns that state, which recomposes the screen with the
 * new value. After the first composition, one visibility flag is switched on so the four sections
 * animate in one after another. The current values and the onCreateModule callback are all handed
 * to ButtonRow.
 */
package com.example.kbattery.ui.module

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 创建模块页面
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateModuleScreen(
    onBack: () -> Unit,
    onCreateModule: (
        moduleName: String,
        authorName: String,
        description: String,
        tags: List<String>,
        enableScript: String,
        disableScript: String
    ) -> Unit
) {
    // These start empty and are kept with remember, so they survive recomposition but not a
    // configuration change or process death, unlike rememberSaveable.
    var moduleName by remember { mutableStateOf("") }
    var authorName by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    // This is a snapshot list, so adding or removing tags in place recomposes its readers. The
    // same instance goes to both TagsCard and ButtonRow.
    val tags = remember { mutableStateListOf<String>() }
    // Holds the tag text still being typed, apart from the committed tags, and is cleared once
    // that text is added.
    var currentTag by remember { mutableStateOf("") }
    var enableScript by remember { mutableStateOf("") }
    var disableScript by remember { mutableStateOf("") }

    val scrollState = rememberScrollState()

    // 卡片动画状态
    var cardsVisible by remember { mutableStateOf(false) }
    // Because the key is Unit, this runs only once each time the screen enters composition. The
    // flag starts false, so the first frame shows no cards and AnimatedVisibility then plays its
    // enter transition. Starting it true would skip that animation.
    LaunchedEffect(Unit) { cardsVisible = true }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("新建模块") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {},
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Spacer(modifier = Modifier.height(8.dp))

            // ---- 模块信息卡片 ----
            AnimatedVisibility(
                visible = cardsVisible,
                enter = fadeIn(tween(400)) + slideInVertically(tween(400, easing = FastOutSlowInEasing)) { -it / 4 },
                exit = fadeOut(tween(200)),
                label = "info_card"
            ) {
                // The sections fade in over 400 ms with start delays of 0, 100, 200 and 300 ms.
                // The cards slide down from a quarter of their own height above (-it / 4, so a 200
                // px card starts 50 px up), while the button row rises from below (it / 4).
                ModuleInfoCard(
                    moduleName = moduleName,
                    onModuleNameChange = { moduleName = it },
                    authorName = authorName,
                    onAuthorNameChange = { authorName = it },
                    description = description,
                    onDescriptionChange = { description = it }
                )
            }

            // ---- 模块标签卡片 ----
            AnimatedVisibility(
                visible = cardsVisible,
                enter = fadeIn(tween(400, 100)) + slideInVertically(tween(400, 100, easing = FastOutSlowInEasing)) { -it / 4 },
                exit = fadeOut(tween(200)),
                label = "tags_card"
            ) {
                // Adding is handled here and not in TagsCard, so this screen alone decides what
                // enters the list.
                TagsCard(
                    tags = tags,
                    currentTag = currentTag,
                    onTagChange = { currentTag = it },
                    onTagAdded = {
                        if (currentTag.isNotBlank()) {
                            // Blank input such as "   " is ignored by the guard above, and text
                            // such as " io " is stored as "io". No duplicate check is made, and
                            // remove(it) below drops only the first equal entry.
                            tags.add(currentTag.trim())
                            // Clearing the field after a successful add empties the input box for
                            // the next tag.
                            currentTag = ""
                        }
                    },
                    onTagRemoved = { tags.remove(it) }
                )
            }

            // ---- 模块脚本卡片 ----
            AnimatedVisibility(
                visible = cardsVisible,
                enter = fadeIn(tween(400, 200)) + slideInVertically(tween(400, 200, easing = FastOutSlowInEasing)) { -it / 4 },
                exit = fadeOut(tween(200)),
                label = "script_card"
            ) {
                // Both script texts pass through as typed, with no trimming or checking at this
                // level.
                ScriptCard(
                    enableScript = enableScript,
                    onEnableScriptChange = { enableScript = it },
                    disableScript = disableScript,
                    onDisableScriptChange = { disableScript = it }
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // ---- 取消 / 创建 按钮行 ----
            AnimatedVisibility(
                visible = cardsVisible,
                enter = fadeIn(tween(400, 300)) + slideInVertically(tween(400, 300, easing = FastOutSlowInEasing)) { it / 4 },
                exit = fadeOut(tween(200)),
                label = "button_row"
            ) {
                // ButtonRow gets the field values read during this recomposition plus the live
                // tags list, so it always sees the current state when it is clicked.
                ButtonRow(
                    onBack = onBack,
                    onCreateModule = onCreateModule,
                    tags = tags,
                    moduleName = moduleName,
                    authorName = authorName,
                    description = description,
                    enableScript = enableScript,
                    disableScript = disableScript
                )
            }

            // Bottom padding keeps the button row clear of the screen edge once the column has
            // been scrolled to its end.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
