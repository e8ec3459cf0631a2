package io.weldaria.sdk.databinding

import android.view.View

/** What the generated bindings do for a view that every configuration of the layout has. */
internal fun <T : View> View.requireView(id: Int): T =
    findViewById(id) ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))
