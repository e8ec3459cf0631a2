package io.weldaria.sdk

import android.content.Context
import io.weldaria.sdk.utils.SecondDisplayConfiguration
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.sdk_internal.data.ResponseInstallUrlDto
import io.weldaria.sdk_internal.remote.ApiResponse
import io.weldaria.sdk_internal.remote.SdkApiClient
import io.weldaria.sdk_internal.remote.ServiceApi
import io.weldaria.sdk_internal.utils.NiceErrors
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 2 and 8: the version check, the install-URL cache and isValidUrl. */
@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {

    private val prefs get() = app.getSharedPreferences("weldaria-sdk-prefs", Context.MODE_PRIVATE)

    private fun weldaRiaLogic() = WeldaRiaLogic(
        app, AuthenticationData(), Locale.ENGLISH, DataEnvironments.SANDBOX, UIConfiguration(),
        SecondDisplayConfiguration(), null, false, NetworkConfiguration(), DevApi()
    )

    @Test
    fun `an update is needed unless the installed plugin is as new as the server's`() {
        val server = startServer()
        val noPlugin = weldaRiaLogic()
        waitUntil { noPlugin.isForceUpdate }
        assertTrue(noPlugin.updateNeeded)

        // The installed version 15 equals the server's version 15, so the second logic needs no
        // update.
        installPlugin(15)
        val current = weldaRiaLogic()
        waitUntil { current.isForceUpdate }
        assertFalse(current.updateNeeded)
        server.stop()
    }

    @Test
    fun `the install URL is cached for an hour per environment`() = runBlocking {
        val server = startServer()
        val api = SdkApiClient(app, app.packageName, server.url)
        UrlManager.init(prefs, api, DataEnvironments.SANDBOX)

        val fetched = (UrlManager.getInstallUrl() as ApiResponse.Success).items
        assertEquals(ResponseInstallUrlDto(PLUGIN_FILE, true, "34", "${server.url}apk/$PLUGIN_FILE", 15), fetched)
        assertEquals(fetched, (UrlManager.getInstallUrl() as ApiResponse.Success).items)
        // The second call is answered from the cache, so the server still counts one request.
        assertEquals(1, server.installUrlRequests.get())

        // One hour plus one second back puts the save time past the one-hour limit, so the next
        // call fetches again and the count reaches 2.
        val overAnHourAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1) - 1000
        prefs.edit().putLong("install_url_save_time", overAnHourAgo).commit()
        UrlManager.getInstallUrl()
        assertEquals(2, server.installUrlRequests.get())

        // Same prefs but another environment, so a third fetch shows the cache is kept per
        // environment.
        UrlManager.init(prefs, api, DataEnvironments.PRODUCTION)
        UrlManager.getInstallUrl()
        assertEquals(3, server.installUrlRequests.get())
        server.stop()
    }

    @Test
    fun `a non-http URL is returned but not cached`() = runBlocking {
        var requests = 0
        val ftp = ResponseInstallUrlDto(PLUGIN_FILE, false, "34", "ftp://plugin", 3)
        UrlManager.init(prefs, object : ServiceApi {
            // Counts calls; both calls reach the api because the ftp URL is never cached.
            override suspend fun getInstallUrl() = ftp.also { requests++ }
        }, DataEnvironments.SANDBOX)

        repeat(2) { assertEquals(ApiResponse.Success(ftp), UrlManager.getInstallUrl()) }
        assertEquals(2, requests)
    }

    @Test
    fun `a failed fetch is an error carrying the network error`() = runBlocking {
        // Stopping the server at once leaves its URL with nothing listening, so the fetch fails.
        val server = startServer().apply { stop() }
        UrlManager.init(prefs, SdkApiClient(app, app.packageName, server.url), DataEnvironments.SANDBOX)

        val error = UrlManager.getInstallUrl() as ApiResponse.Error
        assertEquals(NiceErrors.NETWORK_ERROR.messageError, error.requestException.serverErrorMessage)
    }

    @Test
    fun `only http and https URLs are valid`() {
        assertTrue(isValidUrl("http://127.0.0.1/plugin.apk"))
        assertTrue(isValidUrl("https://127.0.0.1/plugin.apk"))
        assertFalse(isValidUrl("ftp://127.0.0.1/plugin.apk"))
        // A bare file name without any scheme is rejected as well.
        assertFalse(isValidUrl("plugin.apk"))
    }
}
