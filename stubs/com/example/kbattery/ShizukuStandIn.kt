package com.example.kbattery

import android.os.Bundle
import android.os.ParcelFileDescriptor
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED
import rikka.shizuku.ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION
import rikka.shizuku.ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED
import rikka.shizuku.ShizukuApiConstants.SERVER_VERSION
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files

/**
 * Stand-in for the Shizuku server and the phone behind it (neither exists here): hand it to the
 * real client with Shizuku.onBinderReceived(ShizukuStandIn(…), packageName). It grants the
 * permission (or not, until the app asks: then the person allows it) and runs newProcess() commands with this machine's /bin/sh, whose PATH starts
 * with the phone command stand-ins in stubs/device/bin; they keep the phone's state in [device],
 * a new temporary folder whose `packages` file lists the [packages] seeded here. Service methods
 * that the app never calls keep the AIDL defaults (IShizukuService.Default).
 */
class ShizukuStandIn(private var granted: Boolean = true, vararg packages: String) :
    IShizukuService.Stub(), IShizukuService by IShizukuService.Default() {
    val device: File = Files.createTempDirectory("device").toFile().apply {
        resolve("packages").writeText(packages.joinToString("") { "$it\n" })
    }

    /** A value that the phone stand-ins keep, e.g. "settings/global/KEY" or "props/NAME"; null if unset. */
    fun read(path: String): String? = device.resolve(path).takeIf { it.isFile }?.readText()?.trim()

    private var app: IShizukuApplication? = null

    override fun asBinder() = this
    override fun getVersion() = SERVER_VERSION
    override fun checkSelfPermission() = granted

    // the v13 client sends attachApplication and waits for bindApplication to learn version and permission
    override fun attachApplication(app: IShizukuApplication, args: Bundle) {
        this.app = app
        app.bindApplication(Bundle().apply {
            putInt(BIND_APPLICATION_SERVER_VERSION, SERVER_VERSION)
            putBoolean(BIND_APPLICATION_PERMISSION_GRANTED, granted)
        })
    }

    override fun requestPermission(requestCode: Int) {
        granted = true
        app?.dispatchRequestPermissionResult(requestCode, Bundle().apply { putBoolean(REQUEST_PERMISSION_REPLY_ALLOWED, true) })
    }

    // the command starts behind a gate (a line on stdin) so that it cannot exit before HostProcess has its fds
    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess =
        HostProcess(ProcessBuilder("sh", "-c", "read -r _; exec \"\$@\"", "sh", *cmd).apply {
            dir?.let { directory(File(it)) }
            environment()["PATH"] = File("stubs/device/bin").absolutePath + ":" + System.getenv("PATH")
            environment()["DEVICE_STATE"] = device.path
        }.start())
}

/**
 * The client reads and writes the ParcelFileDescriptors' raw fds, so they must be real streaming
 * pipes. Linux lets a process reopen another's pipe through /proc/<pid>/fd/<n>: that gives fds on
 * the very pipes the JVM made for the child. Then the JVM's own ends are closed (after opening the
 * gate), so that closing the client's stdin stream is EOF for the child.
 */
private class HostProcess(private val p: Process) : IRemoteProcess.Stub(), IRemoteProcess by IRemoteProcess.Default() {
    private val stdin = pipe(FileOutputStream("/proc/${p.pid()}/fd/0"))
    private val stdout = pipe(FileInputStream("/proc/${p.pid()}/fd/1"))
    private val stderr = pipe(FileInputStream("/proc/${p.pid()}/fd/2"))

    init {
        p.outputStream.run { write('\n'.code); close() }
        p.inputStream.close()
        p.errorStream.close()
    }

    override fun asBinder() = this
    override fun getOutputStream() = stdin
    override fun getInputStream() = stdout
    override fun getErrorStream() = stderr
    override fun waitFor() = p.waitFor()
    override fun exitValue() = p.exitValue()
    override fun alive() = p.isAlive
    override fun destroy() = p.destroy()
}

/**
 * Under Robolectric ParcelFileDescriptor.close() does not close a real fd, so the child would never
 * see EOF: close the Java stream instead.
 */
private fun pipe(stream: FileInputStream) = object : ParcelFileDescriptor(stream.fd) { override fun close() = stream.close() }
private fun pipe(stream: FileOutputStream) = object : ParcelFileDescriptor(stream.fd) { override fun close() = stream.close() }
