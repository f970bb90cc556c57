package com.example.kbattery.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.kbattery.data.OnboardingPreferences
import kotlinx.coroutines.launch

/** What the app does, one card each, on the guide's second page. */
internal val onboardingFeatures = listOf(
    OnboardingFeature(Icons.Default.Animation, "系统优化", "动画速率、应用编译与蓝海续航，通过 Shizuku 一键完成", Color(0xFF42A5F5)),
    OnboardingFeature(Icons.Default.SportsEsports, "游戏增强", "为每个游戏挑选增强项，启动时一并应用，结束时还原", Color(0xFFEF5350)),
    OnboardingFeature(Icons.Default.Extension, "模块", "创建、导入、开关与分享由脚本组成的模块", Color(0xFF66BB6A)),
    OnboardingFeature(Icons.Default.Palette, "个性主题", "多套主题，或用一张背景图为界面取色", Color(0xFFAB47BC)),
    OnboardingFeature(Icons.Default.BatteryChargingFull, "每日一句", "桌面小组件，轻点换一句", Color(0xFFFFA726))
)

/** The guide: a welcome page, then the features; its button saves completion on the last page. */
@Composable
fun OnboardingScreen(onOnboardingComplete: () -> Unit) {
    val context = LocalContext.current
    val onboardingPreferences = remember { OnboardingPreferences.getInstance(context) }
    val pagerState = rememberPagerState(pageCount = { 2 })
    val scope = rememberCoroutineScope()
    Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f), pageContent = onboardingPageContent)
        Button(
            onClick = { scope.launch { onboardingNextStep(pagerState, onboardingPreferences, onOnboardingComplete) } },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (pagerState.currentPage < 1) "下一步" else "开始使用") }
    }
}

@Composable
internal fun WelcomePage() {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Default.BatteryChargingFull, contentDescription = null, modifier = Modifier.size(96.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(24.dp))
        Text("欢迎使用 Kbattery", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(
            "借助 Shizuku 调校系统，让手机更省电、游戏更流畅。",
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** The features from startIndex on, one row each. */
@Composable
internal fun FeatureListContent(features: List<OnboardingFeature>, startIndex: Int, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)) {
        Text("主要功能", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        features.drop(startIndex).forEach { feature ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(feature.iconBackground),
                    contentAlignment = Alignment.Center
                ) { Icon(feature.icon, contentDescription = null, tint = Color.White) }
                Column(modifier = Modifier.padding(start = 16.dp)) {
                    Text(feature.title, fontWeight = FontWeight.SemiBold)
                    Text(feature.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
