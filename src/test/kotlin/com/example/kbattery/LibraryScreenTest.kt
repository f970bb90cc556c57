package com.example.kbattery

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences
import com.example.kbattery.utils.ModulePackager
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import rikka.shizuku.Shizuku
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class LibraryScreenTest {
    private val rules = screenRule()
    @get:Rule
    val chain = rules.first
    private val rule = rules.second
    private lateinit var device: ShizukuStandIn
    private val shizuku = mutableStateOf(true)
    private val screen = mutableStateOf(0)
    private val navigatedTo = mutableListOf<String>()
    private val prefs get() = context.getSharedPreferences(LIBRARY_PREFS, 0)

    @Before
    fun showTheTab() {
        resetSingleton(ModulePreferences::class.java)
        device = connectShizuku()
        rule.setContent {
            key(screen.value) { LibraryScreen(
                paddingValues = PaddingValues(),
                shizukuActivated = shizuku.value,
                shizukuPermission = true,
                onNavigateToCreateModule = { navigatedTo += "create" },
                onNavigateToEnhancements = { navigatedTo += "enhancements" }
            ) }
        }
    }

    private fun switch(index: Int) = rule.onAllNodes(isToggleable())[index]

    @Test
    fun animationOptimisationSetsTheScales() {
        val scales = listOf("animator_duration_scale", "transition_animation_scale", "window_animation_scale")
        switch(1).performClick()
        rule.waitFor { scales.all { device.read("settings/global/$it") == "5.0" } }
        assertTrue(prefs.getBoolean(AnimationOptimizationUtils.KEY_ANIMATION_OPTIMIZATION_ENABLED, false))
        switch(1).performClick()
        rule.waitFor { scales.all { device.read("settings/global/$it") == "1.0" } }
        assertFalse(prefs.getBoolean(AnimationOptimizationUtils.KEY_ANIMATION_OPTIMIZATION_ENABLED, true))

        shizuku.value = false
        switch(1).performClick()
        rule.waitForToast("请先激活 Shizuku")
        switch(1).assertIsOff()
        assertEquals("1.0", device.read("settings/global/window_animation_scale"))
    }

    @Test
    fun blueOceanInjectionInstallsTheAsset() {
        rule.onNodeWithText("注入蓝海续航系统").performClick()
        rule.waitForToast("蓝海续航系统注入完成")
        assertTrue(device.device.resolve("installed/0.apk").readBytes().contentEquals(File("stubs/assets/xiaoluzu.apk").readBytes()))
        assertTrue(prefs.getBoolean("battery_module_enabled", false))

        Shizuku.onBinderReceived(null, context.packageName) // Shizuku went away
        rule.onNodeWithText("注入蓝海续航系统").performClick()
        rule.waitFor { ShadowToast.getTextOfLatestToast().startsWith("注入失败: ") }
    }

    @Test
    fun gameEnhancementRowsRunAndNavigate() {
        switch(0).performClick()
        rule.waitFor { device.read("settings/system/enable_vivoperf_test") == "1" && device.read("props/debug.vivo.perftest") == "true" }
        assertTrue(prefs.getBoolean(KEY_BENCHMARK_MODE_ENABLED, false))
        switch(0).performClick()
        rule.waitFor { device.read("settings/system/enable_vivoperf_test") == "0" && device.read("props/debug.vivo.perftest") == "false" }

        rule.onNodeWithText("高温不降亮度").performClick()
        assertEquals("高温不降亮度已执行", ShadowToast.getTextOfLatestToast())
        rule.waitFor { device.read("settings/system/lock_screen_bright_on") == "1" }

        rule.onNodeWithText("增强库").performClick()
        rule.onNodeWithText("新建模块").performClick()
        assertEquals(listOf("enhancements", "create"), navigatedTo)
    }

    private fun importZip(bytes: ByteArray) {
        rule.onNodeWithText("导入模块").performClick()
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(contentUri(bytes)))
    }

    @Test
    fun importsModuleZips() {
        val packaged = runBlocking {
            ModulePackager.createModuleZip(context, ModuleItem("fan", "Fan", "Cools", "Me", listOf("cool"), "echo on"))
        }.let { File(it).readBytes().also { File(context.filesDir, "modules/fan.zip").delete() } }
        importZip(packaged)
        rule.waitForToast("模块导入成功：Fan")
        rule.onNodeWithText("作者：Me · ${packaged.size} B").assertExists()
        rule.onNodeWithText("cool").assertExists()

        val handMade = zipBytes("module.prop" to "id=hand\nname=Hand made\n", "start.sh" to "echo hi")
        importZip(handMade)
        rule.waitForToast("模块导入成功：Hand made")
        rule.onNodeWithText("作者：未知作者 · ${handMade.size} B").assertExists()

        importZip(packaged)
        rule.waitForToast("模块已存在：fan")
        importZip(zipBytes("module.prop" to "name=nameless\n"))
        rule.waitForToast("无法解析模块 ID，请检查 prop 文件格式")
        assertEquals(listOf("fan", "hand"), ModulePreferences.getInstance(context).modules.value.map { it.id })
    }

    @Test
    fun switchesSharesAndDeletesAModule() {
        val modules = ModulePreferences.getInstance(context)
        runBlocking { modules.addModule(ModuleItem("fan", "Fan", enableCommand = "echo fan-on", disableCommand = "echo fan-off >&2; exit 3")) }
        val moduleSwitch = switch(2)
        moduleSwitch.performClick()
        rule.waitFor { rule.onAllNodes(hasText("Fan - 开启命令输出")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("fan-on", substring = true).assertExists()
        rule.waitFor { modules.modules.value.single().isEnabled }
        rule.onNodeWithText("关闭").performClick()
        moduleSwitch.assertIsOn().performClick()
        rule.waitFor { rule.onAllNodes(hasText("Fan - 关闭命令执行失败")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("错误信息：退出码 3\nfan-off").assertExists()
        rule.onNodeWithText("关闭").performClick()

        shizuku.value = false
        switch(2).performClick()
        rule.waitForToast("请先激活 Shizuku")

        rule.onAllNodesWithContentDescription("分享模块")[0].performClick()
        rule.waitFor { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val stream = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.example.kbattery.fileprovider/shared_modules/fan.zip", stream.toString())

        val zip = File(modules.modules.value.single().zipFilePath!!)
        rule.onNode(hasContentDescription("删除模块")).performClick()
        rule.waitForToast("模块已删除")
        rule.onNodeWithText("Fan").assertDoesNotExist()
        assertFalse(zip.exists())
        assertNull(modules.modules.value.firstOrNull())
    }

    private fun startCompile() {
        rule.onNodeWithText("编译应用").performClick()
        rule.onNodeWithText("开始编译").performClick()
    }

    private fun compileEnds(status: String, button: String) {
        rule.waitFor { rule.onAllNodes(hasText(status, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(button).assertIsEnabled().performClick()
        rule.onNodeWithText(status, substring = true).assertDoesNotExist()
    }

    @Test
    fun compilesEveryInstalledApp() {
        device = connectShizuku("com.a", "com.b", "com.c")
        startCompile()
        rule.waitFor { rule.onAllNodes(hasText("编译完成!")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("100%").assertExists()
        rule.onNodeWithText("3 / 3").assertExists()
        compileEnds("编译完成!", "确定")
        assertEquals("com.a\ncom.b\ncom.c", device.read("compiled"))
    }

    @Test
    fun attachesToTheRunningCompile() {
        val packages = (1..150).map { "com.app$it" }
        device = connectShizuku(*packages.toTypedArray())
        startCompile()
        rule.waitFor { device.read("compiled") != null } // it is under way
        screen.value++ // the tab is left and shown again while the compile runs
        rule.waitForIdle()
        rule.onNodeWithText("正在编译...").assertDoesNotExist()
        startCompile()
        rule.waitFor { rule.onAllNodes(hasText("/ 150", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compileEnds("编译完成!", "确定")
        assertEquals(packages, device.read("compiled")!!.lines())
    }

    @Test
    fun aRefusedPackageFailsTheCompile() {
        device = connectShizuku("com.a", "com.broken", "com.c")
        device.device.resolve("broken").writeText("com.broken\n")
        startCompile()
        compileEnds("失败", "关闭")
        assertEquals("com.a", device.read("compiled"))
    }

    @Test
    fun systemCompileShowsItsOutput() {
        device = connectShizuku("com.a", "com.b")
        rule.onNodeWithText("编译应用").performClick()
        rule.onNodeWithText("系统编译").performClick()
        rule.waitForToast("系统编译完成")
        rule.onNodeWithText("系统编译输出").assertExists()
        rule.onNodeWithText("dexopt com.a: Success\ndexopt com.b: Success\nSuccess").assertExists()
    }
}
