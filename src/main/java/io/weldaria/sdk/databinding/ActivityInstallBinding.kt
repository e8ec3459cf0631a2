/*
 * Binds the install activity's layout into typed fields. inflate inflates the layout with no
 * parent and passes its root to bind, which looks up each view by ID and wraps the footer in its
 * own binding.
 */
package io.weldaria.sdk.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentContainerView
import io.weldaria.sdk_install.R

/** View binding of layout/activity_install, written as the view-binding generator writes it. */
class ActivityInstallBinding private constructor(
    val root: CoordinatorLayout,
    val activityContainer: LinearLayout,
    val fragmentContainer: FragmentContainerView,
    val mainLayout: LinearLayout?,
    val weldariaFooterLayout: LayoutWeldariaFooterBinding
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityInstallBinding =
            bind(inflater.inflate(R.layout.activity_install, null, false))

        /**
         * The root must be a CoordinatorLayout. Every view except main_layout is required and
         * throws if it is absent; main_layout comes straight from findViewById, so it is null when
         * the layout lacks it.
         */
        fun bind(rootView: View) = ActivityInstallBinding(
            rootView as CoordinatorLayout,
            rootView.requireView(R.id.activity_container),
            rootView.requireView(R.id.fragment_container),
            rootView.findViewById(R.id.main_layout),
            LayoutWeldariaFooterBinding.bind(rootView.requireView<View>(R.id.weldaria_footer_layout))
        )
    }
}
