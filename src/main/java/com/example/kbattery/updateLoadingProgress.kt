/*
 * Sets progress to the fraction done after item index; index 4 of 10 gives 0.5.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState

/**
 * 更新加载进度百分比
 */
suspend fun updateLoadingProgress(
    index: Int,
    totalCount: Int,
    loadingProgress: MutableState<Float>
) {
    loadingProgress.value = (index + 1).toFloat() / totalCount
}
