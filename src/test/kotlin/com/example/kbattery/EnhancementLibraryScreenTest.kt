package com.example.kbattery

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EnhancementLibraryScreenTest {
    private val rules = screenRule()
    @get:Rule
    val chain = rules.first
    private val rule = rules.second
    private val screen = mutableStateOf(0)
    private var wentBack = false
    private lateinit var device: ShizukuStandIn
    private val prefs get() = context.getSharedPreferences(ENHANCEMENT_PREFS, 0)

    private fun install(packageName: String, label: String, launchable: Boolean = true) {
        val packages = shadowOf(context.packageManager)
        packages.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label }
        })
        if (launchable) {
            val main = ComponentName(packageName, "$packageName.Main")
            packages.addActivityIfNotPresent(main)
            packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Before
    fun showTheScreen() {
        device = connectShizuku()
        install("com.alpha.quest", "Alpha Quest")
        install("com.beta.racer", "Beta Racer")
        install("com.gamma.tool", "Gamma Tool", launchable = false)
        rule.setContent { key(screen.value) { EnhancementLibraryScreen(onBack = { wentBack = true }) } }
        rule.waitFor { rule.onAllNodes(hasText("正在读取已安装的应用", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    private fun import(search: String, appName: String) {
        rule.onNodeWithContentDescription("导入游戏").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(search)
        rule.onAllNodesWithText(appName).onLast().performClick() // the dialog's row
    }

    private fun rebuild() {
        screen.value++
        rule.waitFor { rule.onAllNodes(hasText("正在读取已安装的应用", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    /** Imports the game and switches two of its features on. */
    private fun importWithFeatures(search: String, appName: String) {
        import(search, appName)
        rule.onNodeWithText(appName).performClick()
        rule.onNodeWithText("Monster Plus Mode").performScrollTo().performClick()
        rule.onNodeWithText("触控提升").performScrollTo().performClick()
    }

    @Test
    fun importsAGame() {
        rule.onNodeWithContentDescription("导入游戏").performClick()
        rule.onNodeWithText("Alpha Quest").assertExists()
        rule.onNodeWithText("Beta Racer").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("beta")
        rule.onNodeWithText("Alpha Quest").assertDoesNotExist()
        rule.onNodeWithText("Beta Racer").performClick()
        assertEquals("已导入：Beta Racer", ShadowToast.getTextOfLatestToast())

        rebuild()
        rule.onNodeWithText("Beta Racer").assertExists()
        rule.onNodeWithText("Alpha Quest").assertDoesNotExist()
        import("racer", "Beta Racer")
        assertEquals("该游戏已在增强库中", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithContentDescription("返回").performClick()
        assertTrue(wentBack)
    }

    @Test
    fun savesEachGamesFeatures() {
        importWithFeatures("alpha", "Alpha Quest")
        assertTrue(prefs.getBoolean(featurePrefKey("com.alpha.quest", "touch_boost"), false))
        rebuild()
        rule.onNodeWithText("Alpha Quest").performClick()
        val touchBoost = rule.onAllNodes(isToggleable())[3]
        touchBoost.performScrollTo().assertIsOn().performClick()
        touchBoost.assertIsOff()
        assertFalse(prefs.getBoolean(featurePrefKey("com.alpha.quest", "touch_boost"), true))
        assertTrue(prefs.getBoolean(featurePrefKey("com.alpha.quest", "monster_plus"), false))
        assertFalse(prefs.contains(featurePrefKey("com.beta.racer", "monster_plus")))
    }

    @Test
    fun runsAndStopsAnEnhancement() {
        importWithFeatures("alpha", "Alpha Quest")
        rule.onNodeWithText("一键执行增强").performScrollTo().performClick()
        rule.onNodeWithText("增强中").assertExists()
        rule.waitFor(20_000) { ShadowToast.getTextOfLatestToast() == "已执行：Monster Plus Mode、触控提升" }
        assertEquals("com.alpha.quest", shadowOf(rule.activity).nextStartedActivity.component?.packageName)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Alpha Quest 增强已应用", notification.extras.getString("android.title"))
        rule.waitFor { device.read("settings/system/vts_game_para_adjust") == "1,7,7,7" && device.read("settings/system/pemMonsterState") == "1" }

        rule.onNodeWithText("Alpha Quest").performClick()
        rule.onNodeWithText("停止游戏增强").performScrollTo().performClick()
        assertEquals("已终止增强并执行还原", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("增强中").assertDoesNotExist()
        assertEquals(emptySet<String>(), prefs.getStringSet("running_packages", null))
        rule.waitFor { device.read("settings/system/vts_game_para_adjust") == null && device.read("settings/system/pemMonsterState") == "0" }
    }

    @Test
    fun aGameWithoutLauncherIsNotStarted() {
        import("gamma", "Gamma Tool")
        rule.onNodeWithText("Gamma Tool").performClick()
        rule.onNodeWithText("一键执行增强").performScrollTo().performClick()
        rule.waitFor { ShadowToast.getTextOfLatestToast() == "未找到可启动入口" }
        assertNull(shadowOf(rule.activity).nextStartedActivity)
    }

    @Test
    fun deletesAGameAfterConfirming() {
        import("alpha", "Alpha Quest")
        val deleteButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
            SemanticsMatcher("without a description") { SemanticsProperties.ContentDescription !in it.config }
        rule.onNode(deleteButton).performClick()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("Alpha Quest").assertExists()
        rule.onNode(deleteButton).performClick()
        rule.onNodeWithText("移除").performClick()
        rule.onNodeWithText("Alpha Quest").assertDoesNotExist()
        assertEquals(emptySet<String>(), prefs.getStringSet("imported_packages", null))
    }
}
