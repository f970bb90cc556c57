/*
 * Holds the text, icon resource number and gradient colours for one onboarding screen.
 */
package com.example.kbattery.data

import androidx.compose.ui.graphics.Color

data class OnboardingPage(
    val title: String,
    val description: String,
    val icon: Int,
    val backgroundGradient: List<Color>
)
