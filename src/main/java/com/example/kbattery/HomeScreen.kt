/*
 * Renders the Home tab as a scrolling column with one card about Shizuku, and an update dialog
 * declared after the column. The card's badge colour and its message both come from the two
 * Shizuku flags the caller passes in. The dialog is shown and hidden only through the caller's
 * showUpdateDialog state. Both of the dialog's exits, a tap outside and the button, call
 * onDismissDialog, so the caller must clear that state to close it.
 */
package com.example.kbattery

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The Home tab: Shizuku's state, and the update dialog while showUpdateDialog holds. */
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    paddingValues: PaddingValues,
    showUpdateDialog: MutableState<Boolean>,
    updateMessage: MutableState<String>,
    onDismissDialog: () -> Unit,
    shizukuActivated: Boolean,
    shizukuPermission: Boolean
) {
    // verticalScroll comes before the paddings, so the padding is inside the scrolling area and
    // moves with the content instead of staying fixed at the edges.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(paddingValues).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Shizuku", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    // Ready needs both flags. Shizuku running without this app's permission still
                    // counts as not ready and gets the second badge colour.
                    val ready = shizukuActivated && shizukuPermission
                    Column(
                        modifier = Modifier.clip(RoundedCornerShape(6.dp))
                            .background(if (ready) Color(0xFF2E7D32) else Color(0xFFD84315))
                    ) { MainContentCardLabel(shizukuActivated, shizukuPermission) }
                }
                // The cases are checked in order, so an inactive Shizuku wins over a missing
                // permission. With both flags false, the not-running message shows, not the
                // unauthorised one.
                Text(
                    when {
                        !shizukuActivated -> "Shizuku 未运行：请先启动 Shizuku，优化与增强功能都要经由它执行。"
                        !shizukuPermission -> "Shizuku 正在运行，但尚未授权本应用。"
                        else -> "Shizuku 已就绪，可以使用全部功能。"
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }

    // AlertDialog opens its own window, so declaring it after the Column does not change the
    // column's layout. The message text is read from updateMessage each time the dialog is
    // composed.
    if (showUpdateDialog.value) {
        AlertDialog(
            onDismissRequest = onDismissDialog,
            title = { Text("发现新版本") },
            text = { Text(updateMessage.value) },
            confirmButton = { TextButton(onClick = onDismissDialog) { Text("知道了") } }
        )
    }
}
