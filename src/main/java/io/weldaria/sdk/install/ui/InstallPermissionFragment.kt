/*
 * Keeps the user on a screen until the app may install packages from unknown sources, then moves
 * on to the install screen. A coroutine tied to the view's lifecycle checks the permission every
 * 50 ms and navigates once it is granted. The allow button opens the system settings page for this
 * package so the user can grant it there.
 */
package io.weldaria.sdk.install.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import io.weldaria.sdk.databinding.FragmentInstallPermissionBinding
import io.weldaria.sdk_install.R
import io.weldaria.sdk_internal.utils.navigateSafely
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class InstallPermissionFragment : Fragment(R.layout.fragment_install_permission) {

    private var _binding: FragmentInstallPermissionBinding? = null
    /**
     * Valid only from onCreateView until the view is destroyed; reading it outside that window
     * throws because of the non-null assertion.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentInstallPermissionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Poll until the user has granted the install-unknown-apps permission; the loop ends with
        // this view, and a new view starts it again.
        viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                // The check runs on every pass, so a grant made in system settings is picked up
                // when the user returns, and navigation is tried again on each pass while the
                // permission holds.
                if (requireActivity().packageManager.canRequestPackageInstalls()) {
                    findNavController().navigateSafely(
                        R.id.action_InstallPermissionFragment_to_WeldariaInstallFragment
                    )
                }
                delay(50)
                ensureActive()
            }
        }

        binding.allowBtn.setOnClickListener {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${requireActivity().applicationContext.packageName}")
                )
            )
        }

    }
}
