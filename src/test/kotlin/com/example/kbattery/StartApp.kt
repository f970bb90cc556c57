package com.example.kbattery

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: runs the app in its host here, Robolectric, with the Shizuku and phone stand-ins, and
 * walks from the guide through the three tabs. Each screen is saved as target/start/NN-name.png and
 * its texts are printed. Not a test (surefire's default run leaves it out): README names its command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val rules = activityRule(MainActivity::class.java) { connectShizuku("com.example.game", "com.example.reader") }
    @get:Rule
    val chain = rules.first
    private val rule = rules.second

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } + node.children.flatMap(::texts)

    private fun show(step: Int, name: String) {
        rule.waitForIdle()
        val image = syncMainPosts { rule.onRoot().captureToImage() }.asAndroidBitmap()
        val file = File("target/start/%02d-%s.png".format(step, name)).apply { parentFile.mkdirs() }
        file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name: ${file.path}\n" + texts(rule.onRoot().fetchSemanticsNode()).joinToString(" | "))
    }

    @Test
    fun start() {
        show(1, "welcome")
        rule.onNodeWithText("下一步").performClick()
        show(2, "features")
        rule.onNodeWithText("开始使用").performClick()
        listOf("首页" to "home", "功能" to "library", "关于" to "about").forEachIndexed { index, (tab, name) ->
            rule.onNodeWithText(tab).performClick()
            show(3 + index, name)
        }
    }
}
