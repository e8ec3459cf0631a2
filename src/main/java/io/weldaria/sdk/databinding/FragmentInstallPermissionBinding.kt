/*
 * Binds the permission step's layout: a LinearLayout root holding the one allow button, inflated
 * and bound the same way as the install fragment's layout.
 */
package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import io.weldaria.sdk_install.R

/** View binding of layout/fragment_install_permission, written as the view-binding generator writes it. */
class FragmentInstallPermissionBinding private constructor(
    val root: LinearLayout,
    val allowBtn: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            bind(inflater.inflate(R.layout.fragment_install_permission, parent, false).also {
                // The view is inflated detached and attached here only when attachToParent is true
                // and a parent is given.
                if (attachToParent) parent?.addView(it)
            })

        fun bind(rootView: View) = FragmentInstallPermissionBinding(
            rootView as LinearLayout,
            rootView.requireView(R.id.allow_btn)
        )
    }
}
