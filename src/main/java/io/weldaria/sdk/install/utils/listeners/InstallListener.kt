package io.weldaria.sdk.install.utils.listeners

import java.util.Locale

/** What the install screen needs from the SDK that opened it, and where it reports the result. */
interface InstallListener {
    val locale: Locale
    val isMustInstall: Boolean
    val paymentPluginName: String
    suspend fun onInstallCompleted(isSuccess: Boolean)
}
