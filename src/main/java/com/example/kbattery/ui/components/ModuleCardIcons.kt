/*
 * Two reusable icon slots for module card actions, each an 18 dp Material icon tinted from the
 * current theme.
 */
package com.example.kbattery.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Primary-tinted share icon; the string is its content description.
 */
internal val shareModuleIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Share, "\u5206\u4eab\u6a21\u5757", Modifier.size(18.dp), MaterialTheme.colorScheme.primary)
}

/**
 * Error-tinted, marking deletion as destructive.
 */
internal val deleteModuleIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "\u5220\u9664\u6a21\u5757", Modifier.size(18.dp), MaterialTheme.colorScheme.error)
}
