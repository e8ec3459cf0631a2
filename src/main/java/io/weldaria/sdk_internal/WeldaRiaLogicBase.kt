/*
 * Holds state shared by the SDK's parts: a private preferences file, the chosen environment's
 * payment plugin package (checked against the package manager), and two volatile flags. Subclasses
 * supply install().
 */
package io.weldaria.sdk_internal

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import io.weldaria.sdk.utils.SecondDisplayConfiguration
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.enums.AuthenticationData
import io.weldaria.sdk.utils.enums.DevApi
import io.weldaria.sdk.utils.enums.NetworkConfiguration
import io.weldaria.sdk.utils.enums.SupportSecondDisplay
import io.weldaria.sdk_internal.data.DataEnvironments
import java.util.Locale

/**
 * What every SDK part shares: the SDK's preferences, the environment's payment plugin and the
 * update flags that the host app reads.
 */
abstract class WeldaRiaLogicBase(
    context: Context,
    authenticationData: AuthenticationData,
    locale: Locale,
    dataEnvironment: DataEnvironments,
    uiConfiguration: UIConfiguration,
    supportSecondDisplay: SupportSecondDisplay?,
    secondDisplayUIConfiguration: SecondDisplayConfiguration,
    loadingUi: Boolean,
    networkConfiguration: NetworkConfiguration,
    devApi: DevApi
) {
    /**
     * Taken once from the context, so isPackageExist needs no context later.
     */
    private val packageManager = context.packageManager

    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(SDK_PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Fixed at construction; for example, SANDBOX gives io.weldaria.plugin.sandbox.
     */
    val paymentPlugin: String = dataEnvironment.pluginPackageName

    /**
     * Volatile, so a value written on one thread is visible to reads on another, such as a test
     * polling it.
     */
    @Volatile
    var updateNeeded = false

    @Volatile
    var isForceUpdate = false

    /**
     * Asks the package manager for the plugin's package info with no flags. NameNotFoundException
     * means the plugin is absent; any other exception propagates.
     */
    fun isPackageExist(): Boolean = try {
        packageManager.getPackageInfo(paymentPlugin, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }

    abstract suspend fun install(): Boolean

    companion object {
        const val SDK_PREFERENCES = "weldaria-sdk-prefs"
    }
}
