/*
 * Runs an install flow inside a bottom-sheet activity. The companion's startActivity stores the
 * listener, UI configuration, environment and a default result in static fields, then launches the
 * activity with the environment name as an extra. attachBaseContext applies the listener's locale,
 * and onCreate resolves the environment, builds the footer, places the sheet on wide screens and
 * starts the navigation graph at the permission fragment. Screens report results through
 * updateValue, and both the back press and hiding the sheet end in finish, which passes the stored
 * result to the listener. Because this state lives in companion fields, startActivity has to run
 * before the activity is created.
 */
package io.weldaria.sdk.install.ui

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import dev.chrisbanes.insetter.applyInsetter
import io.weldaria.sdk.databinding.ActivityInstallBinding
import io.weldaria.sdk.install.utils.listeners.InstallListener
import io.weldaria.sdk.install.utils.listeners.WeldariaInstallListener
import io.weldaria.sdk.utils.UIConfiguration
import io.weldaria.sdk.utils.getWidthDp
import io.weldaria.sdk.utils.textColor
import io.weldaria.sdk.utils.enums.HorizontalUI
import io.weldaria.sdk.utils.enums.VerticalUI
import io.weldaria.sdk_install.R
import io.weldaria.sdk_internal.data.DataEnvironments
import java.util.Locale
import kotlinx.coroutines.runBlocking

internal class WeldariaInstallActivity : AppCompatActivity(), WeldariaInstallListener {
    private lateinit var binding: ActivityInstallBinding

    /**
     * Built with SavedStateViewModelFactory, so the view model can hand back an environment
     * through restoredEnv when the intent carries no extra.
     */
    private val installUrlManagerVM: InstallUrlManagerVM by viewModels {
        SavedStateViewModelFactory(application, this)
    }
    private var env: DataEnvironments? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Android 8.0 does not allow locking the orientation of translucent activities
        requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // Only API 26 gets NOSENSOR. Every other level locks the current orientation.
            ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
        super.onCreate(savedInstanceState)
        val envKey = intent.getStringExtra(EXTRA_ENV)
        // The intent extra wins when it is present. valueOf throws IllegalArgumentException for a
        // name that is not a DataEnvironments constant. With no extra, the view model's
        // restoredEnv is used, and if that is null, no URL manager is set up.
        val resolvedEnv = envKey?.let { DataEnvironments.valueOf(it) } ?: installUrlManagerVM.restoredEnv()
        env = resolvedEnv
        resolvedEnv?.let { installUrlManagerVM.ensureUrlManager(it) }
        binding = ActivityInstallBinding.inflate(layoutInflater)
        setContentView(binding.root)
        createUiConfigurations()
        binding.weldariaFooterLayout.weldariaFooterLayout.applyInsetter {
            type(navigationBars = true) {
                padding(bottom = true)
            }
        }
        binding.weldariaFooterLayout.poweredBy.text = this.getString(R.string.powered_by)
        binding.weldariaFooterLayout.weldaria.apply {
            text = this@WeldariaInstallActivity.getString(R.string.weldaria_sdk)
        }
        binding.weldariaFooterLayout.version.apply {
            text =
                "2.1.95"
        }
        binding.weldariaFooterLayout.installType.apply {
            visibility = View.VISIBLE
            text = "WeldaRia Store"
        }
        // This check reads the companion's environment field, not the env resolved above. In
        // SANDBOX, the footer turns red and its four texts turn white.
        if (environment?.name == DataEnvironments.SANDBOX.name) {
            binding.weldariaFooterLayout.weldariaFooterLayout.setBackgroundColor(
                ContextCompat.getColor(this@WeldariaInstallActivity, R.color.error_red)
            )
            binding.weldariaFooterLayout.poweredBy.textColor(this@WeldariaInstallActivity, R.color.white)
            binding.weldariaFooterLayout.weldaria.textColor(this@WeldariaInstallActivity, R.color.white)
            binding.weldariaFooterLayout.version.textColor(this@WeldariaInstallActivity, R.color.white)
            binding.weldariaFooterLayout.installType.textColor(this@WeldariaInstallActivity, R.color.white)
        }
        WindowCompat.getInsetsController(window, window.decorView)?.isAppearanceLightStatusBars = true
        // Lets content draw behind the system bars. The footer's insetter above then pads its
        // bottom by the navigation bar height.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        initBottomSheetBehavior()
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                onBack()
            }
        })
        val navHostFragment = supportFragmentManager
            .findFragmentById(binding.fragmentContainer.id) as NavHostFragment
        val navController = navHostFragment.navController
        val navInflater = navController.navInflater
        val graph = navInflater.inflate(R.navigation.install_nav_main)
        // Overrides whatever start destination the graph declares, so the flow always opens on the
        // permission screen.
        graph.setStartDestination(R.id.install_permission_fragment)
        navController.setGraph(graph)
    }

    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so the locale can only come from the listener that
        // startActivity stored. Locale.setDefault changes the default for the whole process, not
        // just this activity.
        val language = listener?.locale ?: Locale.getDefault()
        Locale.setDefault(language)
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(language)
        config.setLayoutDirection(language)
        super.attachBaseContext(newBase.applicationContext.createConfigurationContext(config))
    }

    override fun finish() {
        // runBlocking makes finish wait for the listener callback to return before the activity
        // closes. The value passed is whatever updateValue last stored, or the default that
        // startActivity set.
        runBlocking { listener?.onInstallCompleted(isSuccessfullyInstalled) }
        overridePendingTransition(0, 0)
        super.finish()
    }

    private fun initBottomSheetBehavior() {
        val bottomSheetBehavior = BottomSheetBehavior.from(binding.activityContainer)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With collapsing skipped, dragging the sheet down moves it straight to STATE_HIDDEN, and
        // the callback below turns that into finish.
        bottomSheetBehavior.skipCollapsed = true
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {
                    BottomSheetBehavior.STATE_HIDDEN -> finish()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    private fun onBack() {
        finish()
    }

    override fun updateValue(isSuccessfullyInstalled: Boolean) {
        // Writes the companion field rather than an instance field, so the value survives until
        // the next startActivity resets it.
        WeldariaInstallActivity.isSuccessfullyInstalled = isSuccessfullyInstalled
    }

    private fun createUiConfigurations() {
        // Only widths of 600 dp or more are repositioned. Gravity ORs the horizontal and vertical
        // flags, and a null config falls back to both DEFAULT values. The horizontal when runs
        // second, so its drawable replaces the vertical one. For example, TOP with LEFT ends with
        // round_corners_right.
        if (getWidthDp(this@WeldariaInstallActivity) >= 600) {
            val gravityLayout = HorizontalUI.horizontalLayoutGravity((uiConfig?.horizontalUi ?: HorizontalUI.DEFAULT).id) or
                VerticalUI.verticalLayoutGravity((uiConfig?.verticalUi ?: VerticalUI.DEFAULT).id)
            binding.activityContainer.gravity = gravityLayout
            when (uiConfig?.verticalUi?.id) {
                // The rounded side faces away from the screen edge the sheet is pinned to. Pinned
                // to the top, the bottom corners are rounded.
                VerticalUI.TOP.id -> binding.mainLayout?.background = AppCompatResources.getDrawable(
                    this@WeldariaInstallActivity,
                    R.drawable.round_corners_bottom
                )
                VerticalUI.BOTTOM.id -> binding.mainLayout?.background = AppCompatResources.getDrawable(
                    this@WeldariaInstallActivity,
                    R.drawable.round_corners_top
                )
            }
            when (uiConfig?.horizontalUi?.id) {
                HorizontalUI.LEFT.id, HorizontalUI.START.id -> binding.mainLayout?.background =
                    AppCompatResources.getDrawable(
                        this@WeldariaInstallActivity,
                        R.drawable.round_corners_right
                    )
                HorizontalUI.RIGHT.id, HorizontalUI.END.id -> binding.mainLayout?.background =
                    AppCompatResources.getDrawable(
                        this@WeldariaInstallActivity,
                        R.drawable.round_corners_left
                    )
            }
        }
    }

    companion object {
        private const val EXTRA_ENV = "weldaria_env"

        var environment: DataEnvironments? = null
        internal var listener: InstallListener? = null
        internal var isSuccessfullyInstalled: Boolean = false
        private var uiConfig: UIConfiguration? = null

        fun startActivity(
            context: Context,
            environment: DataEnvironments,
            uiConfiguration: UIConfiguration,
            installListener: InstallListener
        ) {
            WeldariaInstallActivity.listener = installListener
            // This sets the default result: an optional install counts as successful unless
            // updateValue says otherwise. When isMustInstall is true, the result starts false and
            // becomes true only after updateValue(true).
            isSuccessfullyInstalled = !installListener.isMustInstall
            uiConfig = uiConfiguration
            WeldariaInstallActivity.environment = environment

            val intent = Intent(
                context,
                WeldariaInstallActivity::class.java,
            ).apply {
                // NEW_TASK allows launching from a non-activity context such as the application.
                // NO_ANIMATION together with overridePendingTransition(0, 0) in finish removes
                // both transitions.
                flags = Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_NEW_TASK
                // Carries the environment name so onCreate can rebuild it with valueOf.
                putExtra(EXTRA_ENV, environment.name)
            }

            context.startActivity(intent)
        }
    }
}
