/*
 * Draws one tab's page of the main screen and lets horizontal swipes change the selected tab. A
 * drag adds up its distance and, on release, moves selectedTabIndex one step forward or back
 * within 0 to 2. targetPage, supplied by the enclosing animated content, picks which screen is
 * composed. All three screens get the same padding and Shizuku flags. The library page navigates
 * through navController, and the about page recreates the activity when the context is a
 * MainActivity.
 */
package com.example.kbattery

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.MainContentTabContent(
    targetPage: Int,
    selectedTabIndex: MutableIntState,
    showUpdateDialog: MutableState<Boolean>,
    updateMessage: MutableState<String>,
    onDismissUpdateDialog: () -> Unit,
    shizukuActivated: Boolean,
    shizukuPermission: Boolean,
    navController: NavHostController,
    context: Context,
) {
    // Keyed on Unit, the gesture block is installed once and keeps the state objects it captured
    // at first composition.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Every horizontal drag is consumed here. The 50 threshold is checked against the
                // whole swipe when it ends, so one swipe moves at most one tab.
                var dragAmount = 0f
                // Resetting at each drag start stops a cancelled earlier drag from carrying its
                // distance into the next one.
                detectHorizontalDragGestures(
                    onDragStart = { dragAmount = 0f },
                    onHorizontalDrag = { change, delta ->
                        change.consume()
                        dragAmount += delta
                    },
                    onDragEnd = {
                        // 向左滑（dragAmount < 0）：切换到下一页
                        // 向右滑（dragAmount > 0）：切换到上一页
                        if (dragAmount < -50f) { // 向左滑（切换到下一页）
                            // Example: on tab 1 a swipe totalling -80 goes to tab 2. On tab 2 the
                            // index stays, since 2 is the last page.
                            if (selectedTabIndex.intValue < 2) {
                                selectedTabIndex.intValue = selectedTabIndex.intValue + 1
                            }
                        } else if (dragAmount > 50f) { // 向右滑（切换到上一页）
                            // A swipe totalling +80 on tab 0 does nothing, so the index never
                            // drops below 0.
                            if (selectedTabIndex.intValue > 0) {
                                selectedTabIndex.intValue = selectedTabIndex.intValue - 1
                            }
                        }
                    }
                )
            }
    ) {
        // A targetPage outside 0..2 composes nothing inside the box.
        when (targetPage) {
            0 -> HomeScreen(
                modifier = Modifier.fillMaxSize(),
                paddingValues = PaddingValues(top = 100.dp, bottom = 140.dp),
                showUpdateDialog = showUpdateDialog,
                updateMessage = updateMessage,
                onDismissDialog = onDismissUpdateDialog,
                shizukuActivated = shizukuActivated,
                shizukuPermission = shizukuPermission
            )
            1 -> LibraryScreen(
                modifier = Modifier.fillMaxSize(),
                paddingValues = PaddingValues(top = 100.dp, bottom = 140.dp),
                shizukuActivated = shizukuActivated,
                shizukuPermission = shizukuPermission,
                onNavigateToCreateModule = { navController.navigate(Routes.CREATE_MODULE) },
                onNavigateToEnhancements = { navController.navigate(Routes.ENHANCEMENT_LIBRARY) }
            )
            2 -> AboutScreen(
                modifier = Modifier.fillMaxSize(),
                paddingValues = PaddingValues(top = 100.dp, bottom = 140.dp),
                shizukuActivated = shizukuActivated,
                shizukuPermission = shizukuPermission,
                onRecreate = {
                    // 重建 Activity
                    (context as? MainActivity)?.recreate()
                }
            )
        }
    }
}
