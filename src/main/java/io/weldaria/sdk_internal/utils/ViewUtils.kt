package io.weldaria.sdk_internal.utils

import android.os.SystemClock
import android.view.View

/** Like setOnClickListener, but a click within [interval] ms of the last one handled is ignored. */
fun View.setOnSingleClickListener(interval: Long = 1000L, onClick: (View) -> Unit) {
    var nextClickAt = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (now >= nextClickAt) {
            nextClickAt = now + interval
            onClick(it)
        }
    }
}
