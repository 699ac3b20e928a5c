/*
 * Mobile player fragment that reads its feature flags from the arguments bundle built by
 * newInstance and applies them to the controls in initPlayerControls. The same method wires two
 * listeners: cast events drive the loading indicator, the casting-now overlay and launching
 * ActivityCastControls, while the controls' callbacks drive fullscreen and picture-in-picture.
 * Fullscreen moves the player view out of its root container into a reused FullScreenDialog, and
 * closing moves it back. FullScreenDialog reads the public isFullscreen flag when back is pressed.
 * colorAccent is lateinit and read in initPlayerControls, so processCreatedWithBundle must run
 * before it.
 */
package com.melvaria.tbxplayer.view.ui

import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.melvaria.tbxplayer.databinding.FragmentTbxplayerBinding
import com.melvaria.tbxplayer.extension.hasPipSupport
import com.melvaria.tbxplayer.manager.TbxCastManager
import com.melvaria.tbxplayer.model.TbxPlayerCastEventError
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.util.ITbxPlayerControlsInterface
import com.melvaria.tbxplayer.view.ui.dialog.TbxDialogLangSelector

/**
 * Player Fragment with Controls
 *
 * GUI using mobile devices
 */
class TbxPlayerFragment : TbxBasePlayerFragment<TbxPlayerControlsMobile>() {

    /**
     * When false, a successful cast launch sets isCastControlsActivityCalled; when true, a cast
     * disconnect hides the casting overlay, which also retries local playback.
     */
    private var supportFullscreenManagement: Boolean = false
    /**
     * Enables the orientation-driven fullscreen switching in onConfigurationChanged.
     */
    private var goFullscreenOnLandscape: Boolean = false
    private var pictureInPictureAvailable: Boolean = false
    private var castAvailable: Boolean = false
    /**
     * Set from the controls' fullscreen callback before the dialog is opened or closed, so
     * FullScreenDialog's back handler sees the current state.
     */
    var isFullscreen: Boolean = false
    /**
     * Created in initPlayerControls, hidden rather than dismissed between uses, and dismissed only
     * in onDestroyView.
     */
    private var fullScreenDialog: FullScreenDialog? = null
    private lateinit var colorAccent: String

    /**
     * Starts true, but processCreatedWithBundle sets it to false when the key is absent; on
     * tablets closeFullscreenDialog leaves the landscape lock in place.
     */
    private var isTablet = true

    /**
     * With newActivityForPiP true, TbxPictureInPicturePlayerActivity opens with a scene
     * transition; otherwise, and also when the params are null, the current activity enters PiP
     * only if hasPipSupport is true, so nothing happens on devices without support.
     */
    fun goToPictureInPictureActivity() {
        if (getCurrentTbxPlayerParams()?.newActivityForPiP == true) {

            activity?.apply {

                startActivity(
                        Intent(requireContext(), TbxPictureInPicturePlayerActivity::class.java),
                        ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
            }
        } else {
            // enter picture-in-picture mode if the device supports it
            if (activity?.hasPipSupport() == true) {
                activity?.enterPictureInPictureMode(PictureInPictureParams.Builder().build())
            }
        }
    }

    override fun initPlayerControls(binding: FragmentTbxplayerBinding) {
        super.initPlayerControls(binding)

        // The loading indicator goes on for a launch attempt and off on every failure, success,
        // broken connection or disconnect callback.
        tbxPlayerControls?.addCastListener(object : TbxCastManager.ITbxCastManagerListener{
            override fun onCastContentLaunchAttempt() {
                showLoading(true)
            }

            override fun onCastContentLaunchAttemptFailed(errorType: TbxPlayerCastEventError) {
                showLoading(false)
            }

            override fun onCastContentSuccessfullyLaunched(id: String) {

                showLoading(false)

                activity?.apply {
                    if (!supportFullscreenManagement) {
                        isCastControlsActivityCalled = true
                    }
                    val intent = Intent(this.applicationContext, ActivityCastControls::class.java)
                    intent.putExtra("id", id)
                    // The request is started on the activity, so its result with code
                    // ACTIVITY_CAST_CONTROLLERS_ID goes to the activity's onActivityResult.
                    this.startActivityForResult(intent, ACTIVITY_CAST_CONTROLLERS_ID)
                }
            }

            override fun onCastSessionConnectionBroken(errorType: TbxPlayerCastEventError) {
                showLoading(false)
            }

            override fun onCastSessionDisconnected() {
                if(supportFullscreenManagement) {
                    // Without fullscreen management, the overlay stays visible and
                    // retryPlaybackAfterConnectionLost is not called here.
                    showCastingNowLayout(false)
                }
                showLoading(false)

            }

            override fun onCastSessionStarting(castDeviceName: String?) {
                super.onCastSessionStarting(castDeviceName)
                onPause()
                showCastingNowLayout(true)
            }

        })

        // init FullScreen dialog
        this.fullScreenDialog = FullScreenDialog(this, requireContext())
        tbxPlayerControls?.addListener(object : ITbxPlayerControlsInterface{
            override fun onFullscreenConfigChanged(fullscreen: Boolean) {
                this@TbxPlayerFragment.isFullscreen = fullscreen
                listener?.onFullscreenConfigurationChanged(fullscreen)
                if (fullscreen) {
                    enterFullScreenDialog()
                } else {
                    closeFullscreenDialog()
                }

            }

            // PiP is requested before isPictureInPicture is updated; onPictureInPictureModeChanged
            // later sets the flag again from the system's actual mode.
            override fun onGoToPictureInPicture(active: Boolean) {
                goToPictureInPictureActivity()
                isPictureInPicture = active
            }
        })

        tbxPlayerControls?.setupFullscreenConfiguration(supportFullscreenManagement, goFullscreenOnLandscape)
        // The PiP control is offered only when the arguments allow it and the host activity
        // reports PiP support.
        tbxPlayerControls?.setupPictureInPicture(this.pictureInPictureAvailable && this.activity?.hasPipSupport() == true)
        tbxPlayerControls?.setupCast(this.castAvailable)
        tbxPlayerControls?.setColorAccent(this.colorAccent)

    }

    override fun constructTbxPlayerControls(binding: FragmentTbxplayerBinding): TbxPlayerControlsMobile {
        return TbxPlayerControlsMobile(context, binding.root)
    }

    /**
     * Worked case: after rotating to landscape with the controls not fullscreen,
     * setFullScreenMode(true) is called; after rotating back with fullscreen on,
     * setFullScreenMode(false) is called; matching states return early. The orientation is read
     * from resources.configuration, not from newConfig.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (goFullscreenOnLandscape && tbxPlayerControls != null) {
            // Check the current orientation of the screen
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (tbxPlayerControls!!.isInFullscreenMode) {
                    // if it's in full-screen do nothing
                    return
                } else {
                    // if we're not already in fullscreen, enter fullscreen mode
                    tbxPlayerControls?.setFullScreenMode(true)
                }
            } else {
                if (!tbxPlayerControls!!.isInFullscreenMode) {
                    // if it's already exited full-screen do nothing
                    return
                } else {
                    // if we're not already out of fullscreen, exit fullscreen mode
                    tbxPlayerControls?.setFullScreenMode(false)
                }
            }
        }
    }

    override fun onDestroyView() {
        // Dismissed before super so the dialog window, which may still hold the player view, does
        // not outlive the fragment's view.
        fullScreenDialog?.dismiss()
        super.onDestroyView()
    }

    override fun showControls() {
        binding.playerView.showController()

    }

    /**
     * While in PiP the controller is turned off so its controls do not show in the small window.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        if (isInPictureInPictureMode) {
            // Hide the full-screen UI (controls, etc.) while in picture-in-picture mode.
            binding.playerView.setUseController(false);
        } else {
            // Restore the full-screen UI.
            binding.playerView.setUseController(true);
        }
        isPictureInPicture = isInPictureInPictureMode
    }


    /**
     * Opens the URL in an external viewer, forces the host activity to portrait and finishes it,
     * so the player closes after the redirect.
     */
    override fun onRedirectOpen(redirectUrl: String) {
        activity?.apply {
            val openWebBrowser = Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            startActivity(openWebBrowser)
            finish()
        }
    }


    override fun openDialogLangSelector(trackSelector: DefaultTrackSelector) {
        activity?.let {

            val dialog = TbxDialogLangSelector(trackSelector)
            dialog.show(it.supportFragmentManager, "TbxDialogLangSelector")
        }

    }

    /**
     * The player view is first detached because a view can have only one parent; adding it to the
     * dialog while it is still attached would throw. Immersive flags are set before show, then the
     * activity is locked to landscape.
     */
    fun enterFullScreenDialog() {

        (binding.playerView.parent as ViewGroup).removeView(binding.playerView)

        fullScreenDialog?.addContentView(binding.playerView, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))


        fullScreenDialog?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // Clearing FLAG_NOT_FOCUSABLE lets the dialog take key input, which FullScreenDialog's
        // onBackPressed depends on.
        fullScreenDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        fullScreenDialog?.show()

        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

    }

    /**
     * Reverses enterFullScreenDialog: the player view goes back into FragmentPlayerRootContainer
     * and the dialog's fullscreen window flags are cleared before it is hidden.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    fun closeFullscreenDialog() {
        (binding.playerView.parent as ViewGroup).removeView(binding.playerView)

        binding.FragmentPlayerRootContainer.addView(binding.playerView)

        val attrs = fullScreenDialog?.window?.attributes
        if (attrs != null) {
            // Each line clears one bit with a mask: flags FULLSCREEN|X become X, and other bits
            // are untouched.
            attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION.inv()
        }
        // Assigning the attributes back makes the window apply the changed flags.
        fullScreenDialog?.window?.attributes = attrs
        fullScreenDialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // hide() keeps the dialog for reuse by the next enterFullScreenDialog, where dismiss()
        // would not; it is dismissed with the fragment's view.
        fullScreenDialog?.hide()

        // Only non-tablets return to unspecified orientation; tablets keep the landscape lock set
        // on entering fullscreen.
        if (!isTablet) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }


    //
    // CASTING
    //
    fun showCastingNowLayout(visible: Boolean) {
        // Hiding the overlay also retries playback, so local playback restarts whenever casting
        // ends through this method.
        if(visible) {
            binding.layoutPlayingInCast.visibility = View.VISIBLE
        } else {
            binding.layoutPlayingInCast.visibility = View.GONE
            retryPlaybackAfterConnectionLost()
        }
    }

    /**
     * A missing bundle or key yields false, or an empty string for colorAccent, which also
     * initializes the lateinit field.
     */
    override fun processCreatedWithBundle(arguments: Bundle?) {
        super.processCreatedWithBundle(arguments)
        supportFullscreenManagement = arguments?.getBoolean("SupportFullscreenManagement", false) ?: false
        goFullscreenOnLandscape = arguments?.getBoolean("GoFullscreenOnLandscape", false) ?: false
        pictureInPictureAvailable = arguments?.getBoolean("PictureInPictureAvailable", false) ?: false
        castAvailable = arguments?.getBoolean("CastAvailable", false) ?: false
        isTablet = arguments?.getBoolean("IsTablet", false) ?: false
        colorAccent = arguments?.getString("colorAccent", "") ?: ""
    }

    companion object {
        /**
         * Request code used when ActivityCastControls is started for a result.
         */
        const val ACTIVITY_CAST_CONTROLLERS_ID = 4

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters
         *
         * We can also pass a custom accent color for the controls.
         *
         * @param tbxPlayerParams TbxPlayerParams
         * @param mainActivityClassName Class name of the Activity in which the fragment will be introduced
         *
         * @param supportFullscreenManagement whether the player manages the fullscreen configuration
         * @param goFullscreenOnLandscape configure the player to have the possibility to automatically support rotating to landscape as fullscreen
         * @param pictureInPictureAvailable whether picture-in-picture is offered when the device supports it
         * @param castAvailable whether casting is offered
         * @param isTablet whether the device is a tablet
         * @param colorAccent accent color for the controls
         * @return A new instance of fragment TbxPlayerFragment.
         */
        fun newInstance(tbxPlayerParams: TbxPlayerParams?, mainActivityClassName: String?,
                        supportFullscreenManagement: Boolean = false,
                        goFullscreenOnLandscape: Boolean = false,
                        pictureInPictureAvailable: Boolean = false,
                        castAvailable: Boolean = false,
                        isTablet: Boolean = false,
                        colorAccent: String = ""
        ) =
                TbxPlayerFragment().apply {
                    // The key strings must match the ones read in processCreatedWithBundle
                    // exactly; a mismatch silently falls back to false or an empty string.
                    arguments = getNewInstanceBundle(tbxPlayerParams, mainActivityClassName).apply {
                        putBoolean("SupportFullscreenManagement", supportFullscreenManagement)
                        putBoolean("GoFullscreenOnLandscape", goFullscreenOnLandscape)
                        putBoolean("PictureInPictureAvailable", pictureInPictureAvailable)
                        putBoolean("CastAvailable", castAvailable)
                        putBoolean("IsTablet", isTablet)
                        putString("colorAccent", colorAccent)
                    }
                }
    }
}
