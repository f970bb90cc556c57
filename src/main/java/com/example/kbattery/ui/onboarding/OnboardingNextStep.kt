/*
 * Advances the onboarding pager one page, or from page 1 onward saves completion and then notifies
 * the caller.
 */
package com.example.kbattery.ui.onboarding

import androidx.compose.foundation.pager.PagerState
import com.example.kbattery.data.OnboardingPreferences

internal suspend fun onboardingNextStep(
    pagerState: PagerState,
    onboardingPreferences: OnboardingPreferences,
    onOnboardingComplete: () -> Unit
) {
    // Only page 0 scrolls forward; page 1 or beyond finishes onboarding.
    if (pagerState.currentPage < 1) {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    } else {
        // Saved before the callback runs, so completion is recorded first.
        onboardingPreferences.setOnboardingCompleted()
        onOnboardingComplete()
    }
}
