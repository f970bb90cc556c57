/*
 * Names the two onboarding page kinds, welcome then features.
 */
package com.example.kbattery.ui.onboarding

/**
 * 引导页面类型
 */
internal enum class OnboardingPageType {
    WELCOME,
    FEATURES
}
