/*
 * Runs a one-screen install flow for a plugin package: it asks UrlManager for an install URL,
 * shows install or update details, and hands the download and installation to installManager,
 * whose callbacks come back as InstallState values. Every screen change goes through handleUi,
 * which renders only while the fragment is resumed. Each state starts from clearState, and
 * showPaymentPluginInfo switches between the plugin card and the error dialog. The host activity
 * must implement WeldariaInstallListener, which is told when installation completes. Retry
 * restarts from Idle after a one-second pause.
 */
package io.weldaria.sdk.install.ui

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope

import io.weldaria.sdk.UrlManager
import io.weldaria.sdk.databinding.FragmentInstallBinding
import io.weldaria.sdk.install.WeldariaInstallManager
import io.weldaria.sdk.install.utils.InstallState
import io.weldaria.sdk.install.utils.listeners.InstallationListener
import io.weldaria.sdk.install.utils.listeners.WeldariaInstallListener
import io.weldaria.sdk.utils.enums.InstallationFailure
import io.weldaria.sdk_internal.data.ResponseInstallUrlDto
import io.weldaria.sdk_internal.remote.ApiResponse
import io.weldaria.sdk_internal.utils.NiceErrors
import io.weldaria.sdk_internal.utils.setOnSingleClickListener

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class WeldariaInstallFragment :
    Fragment(io.weldaria.sdk_install.R.layout.fragment_install) {
    private var _binding: FragmentInstallBinding? = null

    /**
     * Non-null access to _binding. It is valid only after onCreateView has inflated the layout;
     * before that the !! throws.
     */
    private val binding get() = _binding!!
    /**
     * Turns installManager callbacks into InstallState values. Download progress goes straight
     * into Downloading, and every failure path ends in Failed with a NiceErrors message.
     */
    private val installationListener = object : InstallationListener {
        override fun onDownloadStart() {
            handleUi(InstallState.Downloading(0))
        }

        override fun onDownloadProgressChange(progress: Int) {
            handleUi(InstallState.Downloading(progress))
        }

        override fun onDownloadFailed() {
            handleUi(InstallState.Failed(NiceErrors.SDK_DOWNLOAD_FAILED.messageError))
        }

        override fun onInstallationStart() {
            handleUi(InstallState.Installing)
        }

        override fun onInstallationCompleted() {
            handleUi(InstallState.Completed)

        }

        override fun onInstallationFailed(installationError: InstallationFailure) {

            // Each failure kind picks its own NiceErrors entry, so the error dialog shows the
            // error, source, code and solution for that case.
            when (installationError) {
                is InstallationFailure.AlreadyInstalled -> {
                    handleUi(InstallState.Failed(NiceErrors.SDK_ALREADY_INSTALLED.messageError))
                }

                is InstallationFailure.DownloadedFileNotFound -> {
                    handleUi(InstallState.Failed(NiceErrors.SDK_DOWNLOAD_FILE_NOT_FOUND.messageError))
                }

                is InstallationFailure.InstallFailed -> {
                    handleUi(InstallState.Failed(NiceErrors.SDK_INSTALL_FAILED.messageError))
                }

                is InstallationFailure.NetworkError -> {
                    handleUi(InstallState.Failed(NiceErrors.NETWORK_ERROR.messageError))
                }

                is InstallationFailure.UnsupportedSdkVersion -> {
                    handleUi(InstallState.Failed(NiceErrors.SDK_UNSUPPORTED_ANDROID_SDK_VERSION.messageError))
                }

            }

        }
    }

    /**
     * Scoped to the host activity rather than to this fragment.
     */
    private val installUrlManagerVM: InstallUrlManagerVM by activityViewModels()

    private var activityListener: WeldariaInstallListener? = null

    /**
     * Assigned in onViewCreated, so the install and cancel actions that use it can only run after
     * the view exists.
     */
    private lateinit var installManager: WeldariaInstallManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentInstallBinding.inflate(inflater, container, false)
        return binding.root

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        installManager = WeldariaInstallManager()

        // Shows the loading screen before any URL request is made.
        handleUi(InstallState.Idle)

        // With neither a restored environment nor a ready UrlManager there is nothing to request
        // from, so the screen shows a generic failure with withAction false, which hides Retry.
        if (installUrlManagerVM.restoredEnv() == null && !UrlManager.isReady())
            handleUi(InstallState.Failed(NiceErrors.UNEXPECTED_ERROR.messageError), false)
        else
            startInstallProcess()

    }

    private fun startInstallProcess() {
        // The request runs in lifecycleScope, so it is cancelled along with the fragment's
        // lifecycle.
        lifecycleScope.launch {
            onResponseReceived(
                UrlManager.getInstallUrl()
            )
        }
    }

    /**
     * Called by Retry. It shows Idle, waits 1000 ms, then starts a fresh URL request in a new
     * coroutine.
     */
    fun restartInstallProcess() {
        lifecycleScope.launch {
            handleUi(InstallState.Idle)
            delay(1000)
            startInstallProcess()
        }
    }

    /**
     * Success builds a Start state whose lambda captures the URL and file name;
     * installManager.start runs only when the user taps the button. Error shows the server's
     * message, and null shows a download-failed message. Any other ApiResponse leaves the screen
     * as it was.
     */
    private fun onResponseReceived(response: ApiResponse<ResponseInstallUrlDto>?) {

        if (response is ApiResponse.Success) {
            // The file name serves as the plugin label on the card.
            binding.stateLayout.paymentPluginTv.setText(
                response.items.file_name
            )
            handleUi(
                InstallState.Start(
                    {
                        // Passes the application context, which outlives this activity.
                        installManager.start(
                            requireContext().applicationContext,
                            response.items.url,
                            response.items.file_name,
                            installationListener
                        )
                    },
                    response.items.version.toString()
                )
            )
        } else if (response is ApiResponse.Error) {
            handleUi(InstallState.Failed(response.requestException.serverErrorMessage))
        } else if (response == null) {
            handleUi(InstallState.Failed(NiceErrors.SDK_DOWNLOAD_FAILED.messageError))
        }


    }

    /**
     * Each call launches a coroutine with launchWhenResumed, so rendering waits while the fragment
     * is not resumed. withAction decides whether the action button appears in the Start, Completed
     * and Failed states.
     */
    private fun handleUi(state: InstallState, withAction: Boolean = true) =
        lifecycleScope.launchWhenResumed {

            when (state) {
                is InstallState.Idle -> {
                    // Idle shows the plugin card with the indeterminate progress bar and a loading
                    // title.
                    clearState()
                    showPaymentPluginInfo(true)
                    binding.cardView.visibility = View.VISIBLE
                    binding.stateLayout.root.visibility = View.VISIBLE
                    binding.titleTv.setText(getString(io.weldaria.sdk_install.R.string.loading))
                    binding.stateLayout.generalProgressBar.visibility = View.VISIBLE


                }

                is InstallState.Start -> {
                    clearState()
                    showPaymentPluginInfo(true)
                    binding.titleTv.setText(getString(io.weldaria.sdk_install.R.string.install))
                    binding.stateLayout.versionStateTv.visibility = View.VISIBLE
                    binding.stateLayout.versionStateTv.setText(
                        getString(
                            io.weldaria.sdk_install.R.string.version,
                            state.version
                        )
                    )
                    binding.actionBtn.visibility = if (withAction) View.VISIBLE else View.GONE
                    binding.actionBtn.setText(getString(io.weldaria.sdk_install.R.string.install))
                    // Switches to update wording only when the plugin is installed and its version
                    // code is lower than the one offered. For example, installed 5 and offered "7"
                    // gives update, while installed 7 keeps the install wording.
                    if (
                        isPackageExist() &&
                        installedPluginVersion() < state.version.toLong()
                    ) {
                        binding.message.setText(getString(io.weldaria.sdk_install.R.string.update_message))
                        binding.titleTv.setText(getString(io.weldaria.sdk_install.R.string.update))
                        binding.actionBtn.setText(getString(io.weldaria.sdk_install.R.string.update))

                    }
                    // A tap runs the captured installManager.start call.
                    binding.actionBtn.setOnSingleClickListener {
                        state.startInstallationAction.invoke()
                    }
                }

                is InstallState.Downloading -> {
                    clearState()
                    binding.titleTv.setText(getString(io.weldaria.sdk_install.R.string.downloading))
                    showPaymentPluginInfo(true)
                    binding.stateLayout.downloadGroup.visibility = View.VISIBLE
                    binding.stateLayout.downloadProgressBar.setProgress(state.progress)
                    // The label puts the sign first, so progress 42 shows "% 42".
                    binding.stateLayout.downloadPercentageTextView.setText("% " + state.progress)
                    binding.cancelButtonBtn.visibility = View.VISIBLE
                    binding.actionBtn.visibility = View.INVISIBLE
                    binding.cancelButtonBtn.setText(getString(io.weldaria.sdk_install.R.string.cancel))
                    // Cancel stops the download and closes the whole activity instead of returning
                    // to the Start screen.
                    binding.cancelButtonBtn.setOnClickListener {
                        installManager.cancelDownload()
                        requireActivity().finish()
                    }
                }

                is InstallState.Installing -> {
                    clearState()
                    showPaymentPluginInfo(true)
                    binding.errorDialogLayout.visibility = View.GONE
                    binding.titleTv.setText(getString(io.weldaria.sdk_install.R.string.installing))
                    binding.stateLayout.generalProgressBar.visibility = View.VISIBLE
                }


                is InstallState.Completed -> {
                    // Tells the host activity before rendering. If the fragment has been detached,
                    // activityListener is null and the call is skipped.
                    activityListener?.updateValue(true)
                    clearState()
                    binding.titleTv.setText(getString(io.weldaria.sdk_install.R.string.completed))
                    binding.errorDialogLayout.visibility = View.GONE
                    binding.actionBtn.visibility = if (withAction) View.VISIBLE else View.GONE
                    binding.actionBtn.setText(getString(io.weldaria.sdk_install.R.string.done))
                    binding.actionBtn.setOnClickListener {
                        requireActivity().finish()
                    }
                }

                is InstallState.Failed -> {
                    clearState()
                    binding.titleTv.setText(getString(io.weldaria.sdk_install.R.string.failed))
                    binding.actionBtn.visibility = if (withAction) View.VISIBLE else View.GONE
                    binding.actionBtn.setText(getString(io.weldaria.sdk_install.R.string.retry))
                    // Retry goes through restartInstallProcess, so the screen passes through Idle
                    // before a new URL request.
                    binding.actionBtn.setOnClickListener {
                        restartInstallProcess()
                    }
                    // Fills the error dialog from serverErrorMessage. It uses the English texts,
                    // the numeric code as a string, and the source color, parsed as the card
                    // background.
                    binding.errorDialog.run {
                        this.errorText.setText(state.serverErrorMessage.error.english)
                        this.sourceText.setText(state.serverErrorMessage.source.english)
                        this.codeText.setText(state.serverErrorMessage.code.toString())
                        this.solutionText.setText(state.serverErrorMessage.solution.english)
                        this.sourceCard.setCardBackgroundColor(
                            Color.parseColor(
                                state.serverErrorMessage.source.color
                            )
                        )
                    }
                    // Runs last: hides the plugin card and shows the error dialog over the cleared
                    // state.
                    showPaymentPluginInfo(false)
                }
            }

        }

    internal fun isPackageExist(): Boolean = pluginPackage() != null

    /**
     * Looks up the package named by the activity's shared environment. The result is null when
     * there is no environment, no package name, or the package is not installed
     * (NameNotFoundException).
     */
    private fun pluginPackage(): PackageInfo? =
        WeldariaInstallActivity.environment?.pluginPackageName?.let {
            try {
                requireContext().packageManager.getPackageInfo(it, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

    /**
     * On API 28 and later it reads longVersionCode; earlier versions widen versionCode to Long. It
     * returns -1 when the plugin is absent, but the update check also requires isPackageExist, so
     * -1 never triggers update wording.
     */
    internal fun installedPluginVersion(): Long =
        pluginPackage()?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                it.longVersionCode
            else
                it.versionCode.toLong()
        } ?: -1L

    /**
     * Resets the widgets that every state shares before each render.
     */
    private fun clearState() {
        binding.titleTv.setText("")
        binding.actionBtn.visibility = View.GONE
        binding.cancelButtonBtn.visibility = View.INVISIBLE
        binding.stateLayout.versionStateTv.run {
            // The version label stays visible only if it already holds non-blank text, so once
            // Start has set it, it remains visible in later states.
            val hasText = this.text.isNotBlank()
            binding.stateLayout.versionStateTv.visibility = if (hasText) View.VISIBLE else View.GONE
        }
        binding.stateLayout.downloadGroup.visibility = View.GONE
        binding.stateLayout.generalProgressBar.visibility = View.GONE
    }

    private fun showPaymentPluginInfo(show: Boolean) {
        // Passing true shows the card and state layout and hides the error dialog; false does the
        // reverse.
        binding.cardView.visibility = if (show) View.VISIBLE else View.GONE
        binding.stateLayout.root.visibility = if (show) View.VISIBLE else View.GONE
        binding.errorDialogLayout.visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host activity must implement WeldariaInstallListener, or attaching fails at once.
        if (context is WeldariaInstallListener) {
            this.activityListener = context
        } else {
            throw Throwable(
                context.toString() + " must implement " + WeldariaInstallListener::class.java.name
            )
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference means a Completed state rendered after detach does not notify a
        // detached activity.
        activityListener = null
    }


}
