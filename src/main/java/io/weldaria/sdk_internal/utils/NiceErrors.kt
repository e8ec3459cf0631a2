/*
 * Builds the SDK's own errors as ServerErrorMessage values, so they show exactly like server
 * errors. Each constant fixes a code, the error and solution texts, a source name and a source
 * colour.
 */
package io.weldaria.sdk_internal.utils

import io.weldaria.sdk.data.models.ServerErrorMessage

/**
 * Source colours as hex strings: one for errors raised by the SDK, the other for network errors.
 */
private const val SDK_COLOR = "#D32F2F"
private const val NETWORK_COLOR = "#EF6C00"

/** The SDK's own errors, in the form the server sends its errors. */
enum class NiceErrors(code: Int, error: String, source: String, color: String, solution: String) {
    SDK_DOWNLOAD_FAILED(1001, "The payment plugin could not be downloaded.", "SDK", SDK_COLOR, "Check your connection and retry."),
    SDK_ALREADY_INSTALLED(1002, "The payment plugin is already installed.", "SDK", SDK_COLOR, "Close this screen and continue."),
    SDK_DOWNLOAD_FILE_NOT_FOUND(1003, "The downloaded payment plugin was not found.", "SDK", SDK_COLOR, "Retry the download."),
    SDK_INSTALL_FAILED(1004, "The payment plugin could not be installed.", "SDK", SDK_COLOR, "Retry, and accept the installation when asked."),
    NETWORK_ERROR(1005, "The server could not be reached.", "Network", NETWORK_COLOR, "Check your connection and retry."),
    SDK_UNSUPPORTED_ANDROID_SDK_VERSION(1006, "This Android version is not supported.", "SDK", SDK_COLOR, "Update Android to install the payment plugin."),
    UNEXPECTED_ERROR(1007, "An unexpected error occurred.", "SDK", SDK_COLOR, "Retry later.");

    /**
     * Built once per constant when the enum initialises, so every access returns the same
     * instance; for example, NETWORK_ERROR gives code 1005 with source Network.
     */
    val messageError = ServerErrorMessage(
        code,
        ServerErrorMessage.Text(error),
        ServerErrorMessage.Source(source, color),
        ServerErrorMessage.Text(solution)
    )
}
