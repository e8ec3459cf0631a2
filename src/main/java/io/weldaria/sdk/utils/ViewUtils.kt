/*
 * Small view helpers: the screen width in dp from the current configuration, and a TextView's
 * colour set from a colour resource.
 */
package io.weldaria.sdk.utils

import android.content.Context
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun getWidthDp(context: Context): Int = context.resources.configuration.screenWidthDp

fun TextView.textColor(context: Context, @ColorRes colorRes: Int) =
    setTextColor(ContextCompat.getColor(context, colorRes))
