/*
 * Records the total and resets progress to zero before per-item progress updates begin.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState

/**
 * 开始加载进度（设置初始状态）
 */
suspend fun startLoading(
    totalCount: Int,
    totalGamesCount: MutableState<Int>,
    loadingProgress: MutableState<Float>
) {
    totalGamesCount.value = totalCount
    loadingProgress.value = 0f
}
