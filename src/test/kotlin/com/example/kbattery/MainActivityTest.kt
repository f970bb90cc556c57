/*
 * Drives MainActivity end to end under Robolectric with native graphics, so screen pixels can be
 * read back. Before each launch, the rule chain resets the four data singletons and connects a
 * ShizukuStandIn that already has the permission, so every test starts on the welcome page with
 * Shizuku granted. Most tests first pass the two onboarding pages with skipOnboarding, then find
 * nodes by text or content description. The helpers shows and waitFor also run the main looper,
 * because results that background work posts there are not drained by Compose's own waiting.
 */
package com.example.kbattery

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import com.example.kbattery.data.BackgroundSettings
import com.example.kbattery.data.ModulePreferences
import com.example.kbattery.data.OnboardingPreferences
import com.example.kbattery.data.ThemeSettings
import com.example.kbattery.data.ThemeType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import rikka.shizuku.Shizuku
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * This setUp runs inside the sandbox before the activity starts, so each getInstance the
     * activity makes builds a new singleton instead of reusing one from an earlier test.
     */
    private val rules = activityRule(MainActivity::class.java) {
        listOf(OnboardingPreferences::class.java, ThemeSettings::class.java, BackgroundSettings::class.java, ModulePreferences::class.java)
            .forEach(::resetSingleton)
        connectShizuku()
    }
    /**
     * Only chain is registered. It runs setUp around the compose rule, and rule is the same
     * compose rule kept for node lookups.
     */
    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    /**
     * The first assertion holds only while the onboarding flag is still set. The wait is needed
     * because the second page's button may not be composed yet right after the click.
     */
    private fun skipOnboarding() {
        rule.onNodeWithText("欢迎使用 Kbattery").assertExists()
        rule.onNodeWithText("下一步").performClick()
        rule.waitFor { rule.onAllNodes(hasText("开始使用")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("主要功能").assertExists()
        rule.onNodeWithText("开始使用").performClick()
    }

    /** The colour that the theme paints behind the top bar. */
    private fun backgroundPixel() = syncMainPosts { rule.onRoot().captureToImage() }.asAndroidBitmap().getPixel(2, 2)

    /**
     * Polls for up to waitFor's default of 10 seconds until any node carries this text. If the
     * text never appears, waitUntil throws and the test fails.
     */
    private fun shows(text: String) = rule.waitFor { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** A tap that doesn't depend on where the node sits (the tab bar floats over the tabs' ends). */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun guidesOnceThenShowsTheTabs() {
        skipOnboarding()
        // Finishing onboarding must persist the flag, not just hide the pages.
        assertFalse(OnboardingPreferences.getInstance(context).shouldShowOnboarding.value)
        rule.onNodeWithText("已激活").assertExists()
        // Each tab click is followed by shows rather than assertExists, since the tab's content
        // may appear only after the click has been processed.
        rule.onNodeWithText("功能").performClick()
        shows("游戏增强")
        rule.onNodeWithText("关于").performClick()
        shows("外观")
        rule.onNodeWithText("首页").performClick()
        shows("Shizuku 已就绪，可以使用全部功能。")
    }

    @Test
    fun followsShizuku() {
        skipOnboarding()
        rule.onNodeWithText("Shizuku已授权").assertExists()
        // A null binder must switch the home status to "Shizuku未运行".
        Shizuku.onBinderReceived(null, context.packageName)
        shows("Shizuku未运行")
        // a Shizuku without the permission is asked for it; the stand-in's person allows it
        Shizuku.onBinderReceived(ShizukuStandIn(granted = false), context.packageName)
        // Because granted starts false, the status reaches "Shizuku已授权" only after the app calls
        // requestPermission, which sets granted and dispatches the allowed reply.
        shows("Shizuku已授权")
    }

    @Test
    fun appliesThemeAndBackgroundAtOnce() {
        // The theme is changed after the activity has started, so the first pixel check also shows
        // that the running UI follows ThemeSettings.
        ThemeSettings.getInstance(context).setTheme(ThemeType.TECH)
        skipOnboarding()
        // The expected ARGB value is the colour TECH paints at (2, 2).
        assertEquals(0xFF0A0A0F.toInt(), backgroundPixel())
        rule.onNodeWithText("关于").performClick()
        shows("外观")
        rule.onNodeWithText("外观").performClick()
        rule.onNodeWithText("元气").tap()
        // The tap must reach ThemeSettings at once, and the next capture must already show the new
        // background.
        assertEquals(ThemeType.VITALITY, ThemeSettings.getInstance(context).getCurrentThemeType())
        assertEquals(0xFFFFF5F7.toInt(), backgroundPixel())

        rule.onNodeWithText("选择背景图片").tap()
        // Robolectric's shadow records the picker launch. receiveResult answers it with RESULT_OK
        // and a content Uri that serves an 8x8 one-colour PNG, so the app reads the image through
        // its content resolver.
        val picker = shadowOf(rule.activity)
        val image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 30, 30)) }
        val png = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(contentUri(png)))
        // The image is stored by background work, so the test idles the main looper until
        // hasBackground turns true.
        rule.waitFor { BackgroundSettings.getInstance(context).hasBackground() }
        shows("更换背景")
        // The image has one colour, so any scaling still leaves exactly that colour at (2, 2).
        assertEquals(Color.rgb(200, 30, 30), backgroundPixel())

        // The last toggleable node is expected to be the glass-effect switch. Since one tap must
        // leave it off, the effect has to start on.
        rule.onAllNodes(isToggleable()).onLast().tap()
        assertFalse(BackgroundSettings.getInstance(context).currentSettings.value.isGlassEffectEnabled)
    }

    @Test
    fun navigatesToTheOtherScreens() {
        skipOnboarding()
        // The changelog opens from a control described as "changelog" and must list version "1.0".
        rule.onNodeWithContentDescription("changelog").performClick()
        shows("更新日志")
        rule.onNodeWithText("1.0").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()

        rule.onNodeWithText("功能").performClick()
        shows("增强库")
        rule.onNodeWithText("增强库").performClick()
        rule.onNodeWithContentDescription("导入游戏").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()

        // "新建模块" may lie outside the composed part of the list, so the single scrollable node is
        // scrolled until it is composed.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("新建模块"))
        rule.onNodeWithText("新建模块").tap()
        shows("模块信息")
        // The first editable field on the form is taken as the module name.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Quiet fan")
        rule.onNodeWithText("创建").tap()
        // Creation finishes asynchronously. single() then fails if anything other than exactly one
        // module was stored.
        rule.waitFor { ModulePreferences.getInstance(context).modules.value.isNotEmpty() }
        val module = ModulePreferences.getInstance(context).modules.value.single()
        assertEquals("Quiet fan", module.name)
        // A created module must have been packaged into a zip whose path is stored on the item;
        // `!!` fails the test if it is null.
        assertTrue(File(module.zipFilePath!!).exists())
        shows("Quiet fan")
    }

    @Test
    fun showsTheGuideAgain() {
        skipOnboarding()
        rule.onNodeWithText("关于").performClick()
        shows("重新显示引导")
        // The tap must bring back the welcome page in the running app, without a restart.
        rule.onNodeWithText("重新显示引导").tap()
        shows("欢迎使用 Kbattery")
    }
}
