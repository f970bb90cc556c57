package com.example.kbattery.ui.onboarding

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 功能介绍数据类
 */
internal data class OnboardingFeature(
    val icon: ImageVector,
    val title: String,
    val description: String,
    val iconBackground: Color
)
