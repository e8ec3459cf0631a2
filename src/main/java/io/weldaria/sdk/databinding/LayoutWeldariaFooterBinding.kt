/*
 * Binds the footer's powered-by, name, version and install-type texts; ActivityInstallBinding
 * binds it from its weldaria_footer_layout view.
 */
package io.weldaria.sdk.databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import io.weldaria.sdk_install.R

/** View binding of layout/layout_weldaria_footer, written as the view-binding generator writes it. */
class LayoutWeldariaFooterBinding private constructor(
    val root: LinearLayout,
    val installType: TextView,
    val poweredBy: TextView,
    val version: TextView,
    val weldaria: TextView,
    val weldariaFooterLayout: LinearLayout
) {
    companion object {
        /**
         * weldariaFooterLayout is the root view itself rather than a lookup, so both fields refer
         * to one view.
         */
        fun bind(rootView: View) = LayoutWeldariaFooterBinding(
            rootView as LinearLayout,
            rootView.requireView(R.id.install_type),
            rootView.requireView(R.id.powered_by),
            rootView.requireView(R.id.version),
            rootView.requireView(R.id.weldaria),
            rootView
        )
    }
}
