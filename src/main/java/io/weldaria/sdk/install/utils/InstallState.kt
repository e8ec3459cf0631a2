/*
 * Models each install step the UI can show: idle, a start action with its version, download
 * progress, installing, done, or a server error.
 */
package io.weldaria.sdk.install.utils

import io.weldaria.sdk.data.models.ServerErrorMessage

sealed class InstallState {
    object Idle : InstallState()
    data class Start(val startInstallationAction:()-> Unit ,val version:String = ""): InstallState()
    data class Downloading(val progress:Int): InstallState()
    object Installing : InstallState()
    object Completed : InstallState()
    data class Failed(val serverErrorMessage: ServerErrorMessage) : InstallState()
}
