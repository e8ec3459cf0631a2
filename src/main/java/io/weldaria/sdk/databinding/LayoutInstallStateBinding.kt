/*
 * Binds the install-state panel: a general progress bar, a download group with its own progress
 * bar and percentage text, and texts for the plugin name and version state. It has no inflate;
 * FragmentInstallBinding binds it from its state_layout view.
 */
package io.weldaria.sdk.databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import io.weldaria.sdk_install.R

/** View binding of layout/layout_install_state, written as the view-binding generator writes it. */
class LayoutInstallStateBinding private constructor(
    val root: LinearLayout,
    val downloadGroup: LinearLayout,
    val downloadPercentageTextView: TextView,
    val downloadProgressBar: ProgressBar,
    val generalProgressBar: ProgressBar,
    val paymentPluginTv: TextView,
    val versionStateTv: TextView
) {
    companion object {
        /**
         * Each lookup throws if its ID is missing.
         */
        fun bind(rootView: View) = LayoutInstallStateBinding(
            rootView as LinearLayout,
            rootView.requireView(R.id.download_group),
            rootView.requireView(R.id.download_percentage_text_view),
            rootView.requireView(R.id.download_progress_bar),
            rootView.requireView(R.id.general_progress_bar),
            rootView.requireView(R.id.payment_plugin_tv),
            rootView.requireView(R.id.version_state_tv)
        )
    }
}
