/*
 * Callbacks through which the download and installation steps report their start, progress,
 * completion and failure to a caller.
 */
package io.weldaria.sdk.install.utils.listeners

import io.weldaria.sdk.utils.enums.InstallationFailure

/** The download and install steps of WeldariaInstallManager. */
interface InstallationListener {
    fun onDownloadStart()
    fun onDownloadProgressChange(progress: Int)
    fun onDownloadFailed()
    fun onInstallationStart()
    fun onInstallationCompleted()
    fun onInstallationFailed(installationError: InstallationFailure)
}
