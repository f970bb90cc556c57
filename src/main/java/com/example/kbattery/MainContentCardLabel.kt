/*
 * Shows a small white status label inside a column.
 */
package com.example.kbattery

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.MainContentCardLabel(
    shizukuActivated: Boolean,
    shizukuPermission: Boolean,
) {
    // The label reads activated only when Shizuku is both running and permitted. Either flag being
    // false gives the not-activated text.
    val isActivated = shizukuActivated && shizukuPermission
    Text(
        text = if (isActivated) "已激活" else "未激活",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium
    )
}
