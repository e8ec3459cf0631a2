/*
 * Binds the card that shows a ServerErrorMessage: code, error, solution and source texts, plus the
 * source card that takes the source colour. It has no inflate, because FragmentInstallBinding
 * binds it from the error_dialog view in its own layout.
 */
package io.weldaria.sdk.databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import io.weldaria.sdk_install.R

/** View binding of layout/layout_error_dialog, written as the view-binding generator writes it. */
class LayoutErrorDialogBinding private constructor(
    val root: LinearLayout,
    val codeText: TextView,
    val errorText: TextView,
    val solutionText: TextView,
    val sourceCard: MaterialCardView,
    val sourceText: TextView
) {
    companion object {
        fun bind(rootView: View) = LayoutErrorDialogBinding(
            rootView as LinearLayout,
            rootView.requireView(R.id.code_text),
            rootView.requireView(R.id.error_text),
            rootView.requireView(R.id.solution_text),
            rootView.requireView(R.id.source_card),
            rootView.requireView(R.id.source_text)
        )
    }
}
