package com.example.kbattery.ui.module

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A titled card of the create-module page. */
@Composable
private fun FormCard(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
internal fun ModuleInfoCard(
    moduleName: String,
    onModuleNameChange: (String) -> Unit,
    authorName: String,
    onAuthorNameChange: (String) -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit
) {
    FormCard("模块信息") {
        OutlinedTextField(moduleName, onModuleNameChange, Modifier.fillMaxWidth(), label = { Text("模块名称") }, singleLine = true)
        OutlinedTextField(authorName, onAuthorNameChange, Modifier.fillMaxWidth(), label = { Text("作者") }, singleLine = true)
        OutlinedTextField(description, onDescriptionChange, Modifier.fillMaxWidth(), label = { Text("模块描述") }, minLines = 2)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun TagsCard(
    tags: List<String>,
    currentTag: String,
    onTagChange: (String) -> Unit,
    onTagAdded: () -> Unit,
    onTagRemoved: (String) -> Unit
) {
    FormCard("模块标签") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(currentTag, onTagChange, Modifier.weight(1f), label = { Text("新标签") }, singleLine = true)
            IconButton(onClick = onTagAdded) { Icon(Icons.Default.Add, contentDescription = "添加标签") }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            tags.forEach { tag ->
                InputChip(
                    selected = false,
                    onClick = { onTagRemoved(tag) },
                    label = { Text(tag) },
                    trailingIcon = { Icon(Icons.Default.Close, contentDescription = "移除标签 $tag") }
                )
            }
        }
    }
}

@Composable
internal fun ScriptCard(
    enableScript: String,
    onEnableScriptChange: (String) -> Unit,
    disableScript: String,
    onDisableScriptChange: (String) -> Unit
) {
    FormCard("模块脚本") {
        OutlinedTextField(enableScript, onEnableScriptChange, Modifier.fillMaxWidth(), label = { Text("开启命令") }, minLines = 3)
        OutlinedTextField(disableScript, onDisableScriptChange, Modifier.fillMaxWidth(), label = { Text("关闭命令") }, minLines = 3)
    }
}

@Composable
internal fun ButtonRow(
    onBack: () -> Unit,
    onCreateModule: (String, String, String, List<String>, String, String) -> Unit,
    tags: List<String>,
    moduleName: String,
    authorName: String,
    description: String,
    enableScript: String,
    disableScript: String
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f)) { Text("取消") }
        Button(
            onClick = { onCreateModule(moduleName, authorName, description, tags.toList(), enableScript, disableScript) },
            modifier = Modifier.weight(1f)
        ) { Text("创建") }
    }
}
