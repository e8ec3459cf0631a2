/*
 * Maps a horizontal placement option to an android.view.Gravity flag.
 */
package io.weldaria.sdk.utils.enums

import android.view.Gravity

enum class HorizontalUI(val id: Int) {
    DEFAULT(0), LEFT(1), START(2), RIGHT(3), END(4);

    companion object {
        /**
         * Matches on the numeric id, so DEFAULT (0) or any unknown id centres horizontally; for
         * example, 1 gives Gravity.LEFT.
         */
        fun horizontalLayoutGravity(id: Int): Int = when (id) {
            LEFT.id -> Gravity.LEFT
            START.id -> Gravity.START
            RIGHT.id -> Gravity.RIGHT
            END.id -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }
    }
}
