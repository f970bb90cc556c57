package com.example.kbattery

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

val context: Context get() = ApplicationProvider.getApplicationContext()

/** Drops a data singleton, so that the next getInstance builds it anew over the same prefs. */
fun resetSingleton(type: Class<*>) = type.getDeclaredField("instance").run {
    isAccessible = true
    set(null, null)
}

/** A content Uri that the app's content resolver opens as these bytes. */
fun contentUri(bytes: ByteArray): Uri = Uri.parse("content://test/${System.nanoTime()}").also {
    shadowOf(context.contentResolver).registerInputStream(it, ByteArrayInputStream(bytes))
}

fun zipBytes(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip ->
        entries.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
    }
}.toByteArray()

/** Hands the real Shizuku client a running, permitted Shizuku whose phone has these packages. */
fun connectShizuku(vararg packages: String) = ShizukuStandIn(true, *packages).also {
    rikka.shizuku.Shizuku.onBinderReceived(it, context.packageName)
}

/** Compose rule on an activity, with setUp run inside the sandbox before the activity starts. */
fun <A : ComponentActivity> activityRule(activity: Class<A>, setUp: () -> Unit):
    Pair<RuleChain, AndroidComposeTestRule<ActivityScenarioRule<A>, A>> {
    val compose = AndroidComposeTestRule(ActivityScenarioRule(activity)) { rule ->
        var started: A? = null
        rule.scenario.onActivity { started = it }
        started!!
    }
    val before = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                setUp()
                base.evaluate()
            }
        }
    }
    return RuleChain.outerRule(before).around(compose) to compose
}

/** Compose rule on a plain ComponentActivity, which the app's manifest doesn't declare: it is added first. */
fun screenRule() = activityRule(ComponentActivity::class.java) {
    shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
}

/** Waits for what the app's background work posts to the main thread (compose's own waiting doesn't run those posts). */
fun ComposeTestRule.waitFor(timeoutMillis: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMillis) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

fun ComposeTestRule.waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }
