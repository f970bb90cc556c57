package com.example.kbattery

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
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
