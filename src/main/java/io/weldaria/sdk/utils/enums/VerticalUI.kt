/*
 * Maps a vertical placement id to a Gravity flag: TOP gives Gravity.TOP, while DEFAULT, BOTTOM and
 * any other id give Gravity.BOTTOM.
 */
package io.weldaria.sdk.utils.enums

import android.view.Gravity

enum class VerticalUI(val id: Int) {
    DEFAULT(0), TOP(1), BOTTOM(2);

    companion object {
        fun verticalLayoutGravity(id: Int): Int = when (id) {
            TOP.id -> Gravity.TOP
            else -> Gravity.BOTTOM
        }
    }
}
