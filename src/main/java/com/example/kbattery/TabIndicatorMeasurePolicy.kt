/*
 * Measures and places one indicator child over a row of equal-width tabs, and slides it by an
 * animated fractional index. Reading that index only inside the placement block means animation
 * changes re-run placement rather than measurement.
 */
package com.example.kbattery

import androidx.compose.runtime.State
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal class TabIndicatorMeasurePolicy(
    private val tabCount: Int,
    private val animatedIndex: State<Float>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // 计算每个标签的宽度
        val tabWidth = constraints.maxWidth / tabCount
        // 指示器宽度（稍微小于标签宽度留出边距）
        val indicatorWidth = tabWidth - 4.dp.roundToPx()

        // 使用可用的最大高度
        val indicatorHeight = constraints.maxHeight

        // Only the first child is measured, and an empty list throws.
        val indicatorPlaceable = measurables.first().measure(
            Constraints.fixed(indicatorWidth, indicatorHeight)
        )

        return layout(constraints.maxWidth, constraints.maxHeight) {
            // 计算当前指示器位置
            val currentIndex = animatedIndex.value
            // A 2dp offset centres the narrower indicator; for example, index 1.5, tabWidth 333
            // and 4 px give 503.5, which rounds to 504.
            val indicatorX = (currentIndex * tabWidth + 2.dp.roundToPx()).roundToInt()

            indicatorPlaceable.placeRelative(indicatorX, 0)
        }
    }
}
