/*
 * Draws the top bar inside a Compose BoxScope, with the app title and a Shizuku status badge on
 * the left and two icon buttons on the right. The badge's container color, icon, tint, text and
 * font weight all come from the two constructor flags. The flags are plain values fixed for the
 * instance, so a change in Shizuku state shows only when a new instance with new flags is
 * composed. One button navigates through the held NavHostController, and the other starts an
 * ACTION_VIEW activity through the held Context.
 */
package com.example.kbattery

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController

/**
 * Holds the bar's inputs: the two Shizuku flags are read directly on each composition and are not
 * observed, while the controller and context are used only inside click handlers.
 */
internal class MainContentBoxContent(
    private val shizukuActivated: Boolean,
    private val shizukuPermission: Boolean,
    private val navController: NavHostController,
    private val context: Context
) {
    /**
     * Declared as a BoxScope extension, so it can only be called from within a Box content lambda,
     * for example with(instance) { Content() }.
     */
    @Composable
    fun BoxScope.Content() {
        // The top padding equals the status bar inset, which keeps the bar below the system status
        // bar, and SpaceBetween pushes the title group to the start and the buttons to the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Kbattery",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // Shizuku status badge
                Card(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .wrapContentHeight(),
                    shape = RoundedCornerShape(6.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = if (shizukuActivated && shizukuPermission) {
                            // Theme primary is used only when both flags are true; any other
                            // combination, for example activated true with permission false, falls
                            // to the fixed color below.
                            MaterialTheme.colorScheme.primary
                        } else {
                            Color(0xFFFFC107)
                        }
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
                    content = {
                        Row(
                            modifier = Modifier
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // When ready the icon is Circle tinted onPrimary, otherwise it is
                            // Error in the fixed warning tint; its description is null, so
                            // accessibility relies on the text beside it.
                            Icon(
                                imageVector = if (shizukuActivated && shizukuPermission) 
                                    Icons.Default.Circle
                                else 
                                    Icons.Default.Error,
                                contentDescription = null,
                                modifier = Modifier.size(12.dp),
                                tint = if (shizukuActivated && shizukuPermission) 
                                    MaterialTheme.colorScheme.onPrimary
                                else 
                                    Color(0xFFFF4D31)
                            )
                            Text(
                                text = when {
                                    // Order matters: if both flags are false, this first branch
                                    // wins, so the permission message appears only when Shizuku is
                                    // running but not granted.
                                    !shizukuActivated -> "Shizuku未运行"
                                    !shizukuPermission -> "Shizuku未授权"
                                    else -> "Shizuku已授权"
                                },
                                modifier = Modifier.padding(start = 4.dp),
                                color = if (shizukuActivated && shizukuPermission) 
                                    MaterialTheme.colorScheme.onPrimary
                                else 
                                    Color(0xFFFF4D31),
                                fontWeight = if (shizukuActivated && shizukuPermission) 
                                    FontWeight.Bold
                                else 
                                    FontWeight.Normal,
                                fontSize = 14.sp
                            )
                        }
                    }
                )
            }
            // Top alignment keeps both buttons level with each other regardless of their content
            // height.
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Opens the changelog destination registered on this controller.
                IconButton(
                    onClick = { navController.navigate(Routes.CHANGELOG) },
                    content = {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = "changelog"
                        )
                    }
                )
                // The address opens outside the app through the held context, with no
                // navigation-stack change.
                IconButton(
                    onClick = {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://community.example/group/100000000001")
                        )
                        context.startActivity(intent)
                    },
                    content = {
                        Icon(
                            imageVector = Icons.Default.Share,
                            contentDescription = "group"
                        )
                    }
                )
            }
        }
    }
}
