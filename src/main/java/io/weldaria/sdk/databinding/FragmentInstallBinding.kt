/*
 * Binds the install fragment's layout. inflate always inflates detached, then attaches the root
 * itself if asked. bind resolves the title, message, buttons and card, and wraps the nested error
 * dialog and install-state views in their own bindings.
 */
package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import io.weldaria.sdk_install.R

/** View binding of layout/fragment_install, written as the view-binding generator writes it. */
class FragmentInstallBinding private constructor(
    val root: LinearLayout,
    val actionBtn: Button,
    val cancelButtonBtn: Button,
    val cardView: MaterialCardView,
    val errorDialog: LayoutErrorDialogBinding,
    val errorDialogLayout: FrameLayout,
    val message: TextView,
    val stateLayout: LayoutInstallStateBinding,
    val titleTv: TextView
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.fragment_install, parent, false).also {
                // A null parent is skipped silently even when attachToParent is true, so the view
                // is then returned unattached.
                if (attachToParent) parent?.addView(it)
            })

        /**
         * The root must be a LinearLayout and every ID must resolve, or bind throws instead of
         * returning a partial binding.
         */
        fun bind(rootView: View) = FragmentInstallBinding(
            rootView as LinearLayout,
            rootView.requireView(R.id.action_btn),
            rootView.requireView(R.id.cancel_button_btn),
            rootView.requireView(R.id.card_view),
            LayoutErrorDialogBinding.bind(rootView.requireView<View>(R.id.error_dialog)),
            rootView.requireView(R.id.error_dialog_layout),
            rootView.requireView(R.id.message),
            LayoutInstallStateBinding.bind(rootView.requireView<View>(R.id.state_layout)),
            rootView.requireView(R.id.title_tv)
        )
    }
}
