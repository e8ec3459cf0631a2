package io.weldaria.sdk_internal.utils

import androidx.annotation.IdRes
import androidx.navigation.NavController

/** Navigates only when the current destination has the action, so a repeated call is a no-op. */
fun NavController.navigateSafely(@IdRes actionId: Int) {
    if (currentDestination?.getAction(actionId) != null) navigate(actionId)
}
