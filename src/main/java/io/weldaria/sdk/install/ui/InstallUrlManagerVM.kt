package io.weldaria.sdk.install.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import io.weldaria.sdk.UrlManager
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.sdk_internal.remote.SdkApiClient

/**
 * Reads env from SavedStateHandle and initialises UrlManager once.
 */
class InstallUrlManagerVM(
    private val app: Application,
    private val savedState: SavedStateHandle
) : AndroidViewModel(app) {

    /** Initialises UrlManager if not already ready. No-op if already initialised. */
    fun ensureUrlManager(env: DataEnvironments) {
        // Saved before the readiness check, so restoredEnv works even when UrlManager was already
        // initialised.
        savedState[KEY_ENV] = env.name
        // Later calls with a different env do not re-initialise UrlManager.
        if (UrlManager.isReady()) return

        val sharedPref = app.getSharedPreferences("weldaria-sdk-prefs", Context.MODE_PRIVATE)
        SdkApiClient(
            app,
            app.packageName,
            env.serverUrl
        ).let { api ->
            UrlManager.init(
                sharedPreferences = sharedPref,
                serviceApi = api,
                dataEnvironment = env
            )
        }
    }

    /** Returns the env restored from SavedStateHandle, or null if never set. */
    fun restoredEnv(): DataEnvironments? =
        savedState.get<String>(KEY_ENV)?.let { DataEnvironments.valueOf(it) }

    companion object {
        /**
         * The enum name is stored, and valueOf throws if the saved name matches no constant.
         */
        private const val KEY_ENV = "env"
    }
}
