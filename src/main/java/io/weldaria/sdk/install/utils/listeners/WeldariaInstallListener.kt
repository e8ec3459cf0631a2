package io.weldaria.sdk.install.utils.listeners

/** Implemented by the install activity: the fragment hands it the install's result. */
interface WeldariaInstallListener {
    fun updateValue(isSuccessfullyInstalled: Boolean)
}
