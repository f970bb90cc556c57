package com.example.kbattery

object AnimationOptimizationUtils {
    /** Whether the animation scales are set to the optimised values; kept in the Library tab's prefs. */
    const val KEY_ANIMATION_OPTIMIZATION_ENABLED = "animation_optimization_enabled"
}
