package io.weldaria.sdk

import android.app.Activity
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.TextView
import io.weldaria.sdk.install.utils.listeners.InstallListener
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.stubs.StubSdkServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Locale
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What the tests share: the SDK server stand-in, the plugin on the device, and the main looper.

val app get() = RuntimeEnvironment.getApplication()

const val PLUGIN_FILE = "weldaria-plugin.apk"

/** Starts the server stand-in with a plugin APK, version 15 and forced, and points SANDBOX at it. */
fun startServer(): StubSdkServer {
    val apk = File(Files.createTempDirectory("server").toFile(), PLUGIN_FILE)
    apk.writeBytes(ByteArray(2048) { it.toByte() })
    return StubSdkServer(apk, 15, true, "34").start().also {
        System.setProperty("weldaria.server.sandbox", it.url)
    }
}

fun installPlugin(version: Long) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
    packageName = DataEnvironments.SANDBOX.pluginPackageName
    longVersionCode = version
})

/** Lets UrlManager start anew, as in a new process. */
fun resetUrlManager() = UrlManager::class.java.getDeclaredField("isInitialized")
    .apply { isAccessible = true }.setBoolean(UrlManager, false)

fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper, its clock going on, until the condition holds. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(5)
    }
}

fun Activity.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

class RecordingInstallListener(override val isMustInstall: Boolean) : InstallListener {
    val results = mutableListOf<Boolean>()
    override val locale: Locale = Locale.ENGLISH
    override val paymentPluginName = DataEnvironments.SANDBOX.pluginPackageName
    override suspend fun onInstallCompleted(isSuccess: Boolean) {
        results += isSuccess
    }
}
