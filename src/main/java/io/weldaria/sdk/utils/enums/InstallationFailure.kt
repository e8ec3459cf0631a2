/*
 * The ways installing the payment plugin can fail; only InstallFailed carries a message, and the
 * other cases are singletons.
 */
package io.weldaria.sdk.utils.enums

sealed class InstallationFailure {
    object AlreadyInstalled : InstallationFailure()
    object DownloadedFileNotFound : InstallationFailure()
    data class InstallFailed(val message: String) : InstallationFailure()
    object NetworkError : InstallationFailure()
    object UnsupportedSdkVersion : InstallationFailure()
}
