/*
 * Extends the base SDK logic with a plugin update check and an install flow. On construction it
 * hands the base class's preferences and a new API client to UrlManager. It then loads the install
 * URL details in the background and compares the server's plugin version with the installed one,
 * setting updateNeeded and isForceUpdate. install opens the install screen and suspends until its
 * listener reports the outcome through a channel.
 */
package io.weldaria.sdk

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import io.weldaria.sdk.install.ui.WeldariaInstallActivity
import io.weldaria.sdk.install.utils.listeners.InstallListener
import io.weldaria.sdk.utils.SecondDisplayConfiguration
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.SupportSecondDisplay
import io.weldaria.sdk_internal.WeldaRiaLogicBase
import io.weldaria.sdk_internal.data.DataEnvironments
import io.weldaria.sdk_internal.remote.ApiResponse
import io.weldaria.sdk_internal.remote.SdkApiClient
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Subclass of WeldaRiaLogicBase that compares the installed payment plugin's version with the
 * version the server reports, and runs the install flow.
 */
class WeldaRiaLogic(
    private val context: Context,
    authenticationData: AuthenticationData,
    private val locale: Locale,
    private val dataEnvironment: DataEnvironments,
    private val uiConfiguration: UIConfiguration,
    secondDisplayUIConfiguration: SecondDisplayConfiguration,
    supportSecondDisplay: SupportSecondDisplay?,
    loadingUi: Boolean,
    networkConfiguration: NetworkConfiguration,
    devApi: DevApi
) : WeldaRiaLogicBase(
    context,
    authenticationData,
    locale,
    dataEnvironment,
    uiConfiguration,
    supportSecondDisplay,
    secondDisplayUIConfiguration,
    loadingUi,
    networkConfiguration,
    devApi
) {


    private val scope = CoroutineScope(Dispatchers.IO)
    private val serviceApi = SdkApiClient(context, context.packageName, dataEnvironment.serverUrl)

    /**
     * Stays -1 unless the server answer succeeds.
     */
    private var remotePluginVersion= -1L


    init {
        UrlManager.init(
            sharedPreferences,
            serviceApi,
            dataEnvironment,
        )

        // Runs after UrlManager.init, which getInstallUrl needs. updateNeeded and isForceUpdate
        // are assigned only when this coroutine finishes with a success, so reads before that, or
        // after a failed fetch, see whatever the base class holds.
        scope.launch {
            when (val installUrl = async(Dispatchers.IO) {
                UrlManager.getInstallUrl()
            }.await()) {
                is ApiResponse.Success -> {
                    remotePluginVersion = installUrl.items.version
                    // A missing plugin counts as version -1, so any non-negative server version
                    // marks an update. Installed 5 against remote 7 gives true; 7 against 7 gives
                    // false.
                    updateNeeded = getInstalledPluginVersion() < remotePluginVersion
                    isForceUpdate = installUrl.items.is_force_update

                }

                else -> {

                }
            }

        }

    }

    private fun getPluginPackage(): PackageInfo? {
        return try {
            context.packageManager.getPackageInfo(paymentPlugin, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * From Android P, longVersionCode is used, which also carries the major version bits; older
     * releases fall back to the int versionCode.
     */
    private fun getInstalledPluginVersion() =
        getPluginPackage()?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                it.longVersionCode
            } else {
                it.versionCode.toLong()
            }
        } ?: -1L


    override suspend fun install(): Boolean {

        // The channel is unbuffered, so the send in onInstallCompleted suspends until the receive
        // below takes the value.
        val isInstalled = Channel<Boolean>()

        WeldariaInstallActivity.startActivity(context,dataEnvironment,uiConfiguration,object : InstallListener{
            override val locale: Locale
                get() = this@WeldaRiaLogic.locale
            override val isMustInstall: Boolean
                get() = isPackageExist().not() || isForceUpdate

            override val paymentPluginName: String
                get() = this@WeldaRiaLogic.paymentPlugin

            override suspend fun onInstallCompleted(isSuccess: Boolean) {
                isInstalled.send(isSuccess)
            }

        })

        // Suspends until the listener sends its first result; if the activity never calls
        // onInstallCompleted, this call does not return.
        val result = isInstalled.receiveAsFlow().first()
        // Only a success clears updateNeeded; a failure leaves it as the version check set it.
        if (result){
            updateNeeded = false
        }

        return result

    }

}
