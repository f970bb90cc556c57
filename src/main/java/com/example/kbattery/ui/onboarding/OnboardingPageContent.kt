/*
 * Maps a pager page index to its onboarding screen: page 0 is the welcome page, page 1 the feature
 * list.
 */
package com.example.kbattery.ui.onboarding

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Indices other than 0 and 1 render an empty page.
 */
internal val onboardingPageContent: @Composable PagerScope.(page: Int) -> Unit = { page ->
    when (page) {
        0 -> {
            WelcomePage()
        }
        1 -> {
            FeatureListContent(onboardingFeatures, 0, Modifier.fillMaxSize())
        }
        else -> {
        }
    }
}
