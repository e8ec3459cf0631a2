/*
 * Robolectric tests of the plugin install flow, driving WeldariaInstallActivity and
 * WeldariaInstallManager against a StubSdkServer that is started before each test and stopped
 * after it. Screen tests open the activity, grant install permission through the shadow package
 * manager, wait for a title and click buttons. A download is played by editing the shadow
 * DownloadManager's request, and the installer is played by answerInstall, which sends the
 * session's status broadcast. Errors are checked through the error card's texts and colours.
 */
package io.weldaria.sdk

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.card.MaterialCardView
import io.weldaria.sdk.install.WeldariaInstallManager
import io.weldaria.sdk.install.WeldariaInstallManager.FirebaseInstallReceiver
import io.weldaria.sdk.install.ui.WeldariaInstallActivity
import io.weldaria.sdk.install.utils.listeners.InstallationListener
import io.weldaria.sdk.utils.SecondDisplayConfiguration
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.HorizontalUI
import io.weldaria.sdk.utils.enums.InstallationFailure
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.VerticalUI
import io.weldaria.sdk_install.R
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.sdk_internal.utils.NiceErrors
import io.weldaria.stubs.StubSdkServer
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 3 to 7 and 9: install(), the install screen and its steps, download and installer. */
@RunWith(RobolectricTestRunner::class)
class InstallFlowTest {

    /**
     * Started in setUp and stopped in tearDown, once for each test.
     */
    private lateinit var server: StubSdkServer
    private val downloadManager get() = app.getSystemService(DownloadManager::class.java)
    /**
     * Where the download must land: PLUGIN_FILE in the app's external Downloads directory. The
     * full-flow test asserts that the request's destination equals this path.
     */
    private val downloadedApk get() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), PLUGIN_FILE)

    @Before
    fun setUp() {
        resetUrlManager()
        // Install permission starts out denied, so a screen first shows its permission step until
        // allowInstalls grants it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        server = startServer()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Starts the screen the way the SDK does, then builds the activity from the intent that call
     * started. By default the install is mandatory, in SANDBOX, with default placement.
     */
    private fun openInstallScreen(
        listener: RecordingInstallListener = RecordingInstallListener(isMustInstall = true),
        environment: DataEnvironments = DataEnvironments.SANDBOX,
        uiConfiguration: UIConfiguration = UIConfiguration()
    ): WeldariaInstallActivity {
        // The activity's own static starter; it starts an intent on app, which startedActivity
        // then picks up.
        WeldariaInstallActivity.startActivity(app, environment, uiConfiguration, listener)
        return startedActivity()
    }

    /**
     * Takes the next activity intent started on app and runs it through setup, from create to
     * visible. nextStartedActivity consumes the intent, so each call picks up a newer one.
     */
    private fun startedActivity() = Robolectric
        .buildActivity(WeldariaInstallActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

    /**
     * Granting after a screen is already open is what moves its permission step on.
     */
    private fun allowInstalls() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)

    /**
     * Polls until title_tv reads the given string; this is how tests wait for the flow to reach a
     * step.
     */
    private fun WeldariaInstallActivity.waitForTitle(title: Int) = waitUntil { text(R.id.title_tv) == getString(title) }

    private fun View.clickOn(id: Int) = requireViewById<View>(id).performClick()

    /** Plays the package installer: it answers the session's status receiver. */
    private fun answerInstall(status: Int, prompt: Intent? = null) {
        // single() requires exactly one installer session, so the test fails if the manager opened
        // none or several.
        val sessionId = app.packageManager.packageInstaller.allSessions.single().sessionId
        // FLAG_NO_CREATE returns the PendingIntent already registered for this session ID and
        // receiver, or null (failing on send) if there is none. The status and any prompt intent
        // are sent as fill-in extras, as the installer would send them.
        PendingIntent.getBroadcast(
            app, sessionId, Intent(app, FirebaseInstallReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE
        ).send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, prompt))
        // Lets the main looper run the receiver's handling before the test asserts anything.
        idleMainLooper()
    }

    @Test
    fun `install runs from the permission step to the installed plugin`() {
        installPlugin(12)
        val logic = WeldaRiaLogic(
            app, AuthenticationData(), Locale.ENGLISH, DataEnvironments.SANDBOX, UIConfiguration(),
            SecondDisplayConfiguration(), null, false, NetworkConfiguration(), DevApi()
        )
        // updateNeeded turns true some time after WeldaRiaLogic is constructed, so the test polls
        // for it; the field is volatile, so that write is seen here.
        waitUntil { logic.updateNeeded }
        // Unconfined runs install() on this thread until its first suspension, so the screen it
        // starts can be built right away. The Deferred is checked at the end for the reported
        // result.
        val installed = CoroutineScope(Dispatchers.Unconfined).async { logic.install() }
        val activity = startedActivity()
        val screen = activity.window.decorView

        // Permission is still denied, so the first step is the permission screen with its allow
        // button.
        assertEquals(activity.getString(R.string.allow), activity.text(R.id.allow_btn))
        allowInstalls()
        // Once permission is granted, the screen reaches its update step and shows the plugin's
        // file name, its version text and the update message.
        activity.waitForTitle(R.string.update)
        assertEquals(PLUGIN_FILE, activity.text(R.id.payment_plugin_tv))
        assertEquals("Version 15", activity.text(R.id.version_state_tv))
        assertEquals(activity.getString(R.string.update_message), activity.text(R.id.message))

        screen.clickOn(R.id.action_btn)
        // The click queued request 0 in the shadow DownloadManager; its shadow lets the test set
        // sizes and status the way a real download would advance.
        val request = shadowOf(shadowOf(downloadManager).getRequest(0))
        // 1024 of 2048 bytes is 50 percent, shown as "% 50" once the screen next reads the
        // progress.
        request.totalSize = 2048
        request.bytesSoFar = 1024
        waitUntil { activity.text(R.id.download_percentage_text_view) == "% 50" }
        // The request targets the same file that downloadedApk names.
        assertEquals(downloadedApk.path, request.destination.path)
        // The shadow downloads nothing, so the stub server's bytes are written where
        // DownloadManager would have put them.
        downloadedApk.writeBytes(URL(request.uri.toString()).readBytes())
        request.status = DownloadManager.STATUS_SUCCESSFUL
        // The request is marked successful, then completion is broadcast for download ID 0, the ID
        // that request 0 was read under.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        // Completion opens an installer session, and answerInstall needs that session to exist.
        waitUntil { app.packageManager.packageInstaller.allSessions.isNotEmpty() }

        // A success status from the installer moves the screen to its completed step, with a done
        // button.
        answerInstall(PackageInstaller.STATUS_SUCCESS)
        activity.waitForTitle(R.string.completed)
        assertEquals(activity.getString(R.string.done), activity.text(R.id.action_btn))
        // Clicking done ends the flow: install() completes with true and updateNeeded is cleared.
        screen.clickOn(R.id.action_btn)
        waitUntil { installed.isCompleted }
        assertTrue(installed.getCompleted())
        assertFalse(logic.updateNeeded)
    }

    @Test
    fun `the install screen shows the footer, red in sandbox`() {
        // In SANDBOX the footer's background is the error_red colour; in PRODUCTION the footer has
        // no background.
        val sandbox = openInstallScreen()
        val footer = sandbox.requireViewById<View>(R.id.weldaria_footer_layout)
        assertEquals(ContextCompat.getColor(app, R.color.error_red), (footer.background as ColorDrawable).color)
        assertEquals("Powered by", sandbox.text(R.id.powered_by))
        assertEquals("Weldaria SDK", sandbox.text(R.id.weldaria))
        assertEquals("2.1.95", sandbox.text(R.id.version))
        assertEquals("WeldaRia Store", sandbox.text(R.id.install_type))
        assertEquals(app.getColor(R.color.white), sandbox.requireViewById<TextView>(R.id.version).currentTextColor)

        // A second screen; startedActivity picks up the newest started intent.
        val production = openInstallScreen(environment = DataEnvironments.PRODUCTION)
        assertEquals(null, production.requireViewById<View>(R.id.weldaria_footer_layout).background)
    }

    @Test
    fun `back or hiding the sheet finishes with the default result`() {
        // A non-mandatory install reports true when the user backs out, and a mandatory one
        // reports false when the sheet is hidden, so the default result is the opposite of
        // isMustInstall.
        val optional = RecordingInstallListener(isMustInstall = false)
        val first = openInstallScreen(optional)
        first.onBackPressedDispatcher.onBackPressed()
        assertTrue(first.isFinishing)
        assertEquals(listOf(true), optional.results)

        val mandatory = RecordingInstallListener(isMustInstall = true)
        val second = openInstallScreen(mandatory)
        // Setting the bottom sheet to hidden directly stands in for a swipe down; the activity
        // finishes only after the state change is handled, hence the wait.
        BottomSheetBehavior.from(second.requireViewById<android.widget.LinearLayout>(R.id.activity_container)).state = BottomSheetBehavior.STATE_HIDDEN
        waitUntil { second.isFinishing }
        assertEquals(listOf(false), mandatory.results)
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp")
    fun `a wide screen places the sheet as configured`() {
        val activity = openInstallScreen(uiConfiguration = UIConfiguration(HorizontalUI.LEFT, VerticalUI.TOP))
        val container = activity.requireViewById<android.widget.LinearLayout>(R.id.activity_container)
        // The container's gravity combines both placements: LEFT becomes Gravity.LEFT and TOP
        // becomes Gravity.TOP.
        assertEquals(Gravity.LEFT or Gravity.TOP, container.gravity)
        // round_corners_right: only the right corners are round.
        val corners = (activity.requireViewById<View>(R.id.main_layout).background as GradientDrawable).cornerRadii!!
        // cornerRadii holds x,y pairs clockwise from the top-left, so index 0 is the top-left x
        // radius and index 2 the top-right x radius.
        assertEquals(0f, corners[0])
        assertNotEquals(0f, corners[2])
    }

    @Test
    fun `allow opens the unknown sources setting and a grant moves on`() {
        val activity = openInstallScreen()
        // Allow starts the system screen for unknown app sources, scoped to this app's package.
        activity.window.decorView.clickOn(R.id.allow_btn)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)

        // The grant is noticed with no further click.
        allowInstalls()
        activity.waitForTitle(R.string.install)
        // Once it has moved on, the permission screen polls no more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // nextScheduledTaskTime is Duration.ZERO when the main looper has no pending task.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    @Test
    fun `a server error shows the error card and retry loads again`() {
        // With the APK gone, the error card shows the server's own message (code 404, source
        // Server) rather than one of NiceErrors.
        server.apk.delete()
        val activity = openInstallScreen()
        allowInstalls()
        activity.waitForTitle(R.string.failed)
        assertEquals("No plugin APK is published.", activity.text(R.id.error_text))
        assertEquals("Server", activity.text(R.id.source_text))
        assertEquals("404", activity.text(R.id.code_text))
        assertEquals("Publish the plugin APK and retry.", activity.text(R.id.solution_text))
        // The source card is tinted from the colour string in the server's message, compared here
        // as an ARGB int.
        assertEquals(0xFF6A1B9A.toInt(), activity.requireViewById<MaterialCardView>(R.id.source_card).cardBackgroundColor.defaultColor)

        // With an APK published again, the retry goes through; while the error shows, the action
        // button reads retry.
        server.apk.writeBytes(ByteArray(16))
        assertEquals(activity.getString(R.string.retry), activity.text(R.id.action_btn))
        activity.window.decorView.clickOn(R.id.action_btn)
        activity.waitForTitle(R.string.install)
    }

    @Test
    fun `cancel removes the download and closes the screen`() {
        val activity = openInstallScreen()
        allowInstalls()
        activity.waitForTitle(R.string.install)
        activity.window.decorView.clickOn(R.id.action_btn)
        // The downloading title means request 0 is queued.
        activity.waitForTitle(R.string.downloading)

        // Cancel removes the queued request from DownloadManager, leaving none, and finishes the
        // activity.
        activity.window.decorView.clickOn(R.id.cancel_button_btn)
        assertEquals(0, shadowOf(downloadManager).requestCount)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `with no environment the install step fails without retry`() {
        // Clearing the static environment and starting with no intent extra leaves the screen with
        // no environment. The install step then fails with UNEXPECTED_ERROR and hides the action
        // button, so no retry is offered.
        WeldariaInstallActivity.environment = null
        val activity = Robolectric.buildActivity(WeldariaInstallActivity::class.java).setup().get()
        allowInstalls()
        activity.waitForTitle(R.string.failed)
        assertEquals(NiceErrors.UNEXPECTED_ERROR.messageError.error.english, activity.text(R.id.error_text))
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.action_btn).visibility)
    }

    @Test
    fun `the environment reaches the screen by its extra and by saved state`() {
        val first = openInstallScreen()
        assertTrue(UrlManager.isReady())

        val savedState = Bundle()
        // A screen built from the first screen's intent saves its state into the bundle.
        Robolectric.buildActivity(WeldariaInstallActivity::class.java, first.intent).setup().saveInstanceState(savedState)
        resetUrlManager()
        // After the reset, a screen built with no intent but with that saved state readies
        // UrlManager again, so the environment survives recreation.
        Robolectric.buildActivity(WeldariaInstallActivity::class.java).setup(savedState)
        assertTrue(UrlManager.isReady())
    }

    /**
     * Records every callback in order (strings for steps, the Int for progress, the failure object
     * for failures), so a test compares one mixed list.
     */
    private class RecordingInstallationListener : InstallationListener {
        val events = mutableListOf<Any>()
        override fun onDownloadStart() { events += "download" }
        override fun onDownloadProgressChange(progress: Int) { events += progress }
        override fun onDownloadFailed() { events += "download failed" }
        override fun onInstallationStart() { events += "installing" }
        override fun onInstallationCompleted() { events += "installed" }
        override fun onInstallationFailed(installationError: InstallationFailure) { events += installationError }
    }

    @Test
    fun `an invalid URL fails as a missing download`() {
        val listener = RecordingInstallationListener()
        // "plugin.apk" is no absolute URL; the only event reported is DownloadedFileNotFound, with
        // no download start.
        WeldariaInstallManager().start(app, "plugin.apk", PLUGIN_FILE, listener)
        assertEquals(listOf<Any>(InstallationFailure.DownloadedFileNotFound), listener.events)
    }

    @Test
    fun `a failed download stops reporting progress`() {
        val listener = RecordingInstallationListener()
        WeldariaInstallManager().start(app, "${server.url}apk/$PLUGIN_FILE", PLUGIN_FILE, listener)
        // After the request is marked failed, one second of idling lets the manager see it. The
        // event count taken then must not grow over another second, so progress reports have
        // stopped.
        shadowOf(shadowOf(downloadManager).getRequest(0)).status = DownloadManager.STATUS_FAILED
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val reports = listener.events.size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(reports, listener.events.size)
    }

    @Test
    fun `a downloaded APK is installed and the installer's answers are handed on`() {
        // With the APK already in place, no download is requested and the manager goes straight to
        // the installer.
        downloadedApk.writeBytes(ByteArray(16))
        val listener = RecordingInstallationListener()
        WeldariaInstallManager().start(app, "${server.url}apk/$PLUGIN_FILE", PLUGIN_FILE, listener)
        assertEquals(0, shadowOf(downloadManager).requestCount)
        idleMainLooper()
        // Earlier events are dropped, so the list checked below holds only what the installer's
        // answers cause.
        listener.events.clear()

        val prompt = Intent("android.content.pm.action.CONFIRM_INSTALL")
        answerInstall(PackageInstaller.STATUS_PENDING_USER_ACTION, prompt)
        assertEquals(prompt.action, shadowOf(app).nextStartedActivity.action)
        answerInstall(PackageInstaller.STATUS_SUCCESS)
        answerInstall(PackageInstaller.STATUS_FAILURE)
        // The pending-user-action answer reports installing and starts the prompt, success reports
        // installed, and failure, sent with no message extra, gives InstallFailed with an empty
        // message.
        assertEquals(listOf("installing", "installed", InstallationFailure.InstallFailed("")), listener.events)
        // By the end of these answers the downloaded file has been deleted.
        assertFalse(downloadedApk.exists())
    }
}
