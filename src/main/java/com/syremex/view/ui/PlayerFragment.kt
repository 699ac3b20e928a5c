/*
 * Wraps a TbxPlayerFragment in a child container and builds its TbxPlayerParams from string and
 * flag arguments, at first creation and again on each changeContent call. Most commands go to the
 * player fragment found in that container, while play and pause are sent as intents to
 * TbxPlayerService. Player events come back through ITbxPlayerEventListener and go to whichever of
 * the three lambdas the host has set; an unset one drops the event.
 */
package com.syremex.view.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

import com.melvaria.tbxcore.managers.RuntimeDataManager
import com.melvaria.tbxcore.model.UnityEnv
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.model.TbxPlayerEventError
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.model.TbxPlayerProviderError
import com.melvaria.tbxplayer.service.TbxBasePlayerService
import com.melvaria.tbxplayer.service.TbxPlayerService
import com.melvaria.tbxplayer.util.ITbxPlayerEventListener
import com.melvaria.tbxplayer.view.ui.TbxPlayerFragment

/**
 * Player of the TBXPlayerManager view: hosts TbxPlayerFragment inside the React view's container,
 * drives it from the view manager's commands and reports its events through the listeners.
 */
class PlayerFragment : Fragment(), ITbxPlayerEventListener {

    /**
     * Receives the error name and the provider's JSON error, if any.
     */
    private var errorListener: ((String, String?) -> Unit)? = null
    private var pipListener: ((Boolean) -> Unit)? = null
    private var fullscreenListener: ((Boolean) -> Unit)? = null

    /**
     * Looked up on each use, so it is null before the child transaction commits, and the commands
     * below then do nothing.
     */
    private val playerFragment: TbxPlayerFragment?
        get() = childFragmentManager.findFragmentById(R.id.player_container) as TbxPlayerFragment?

    /**
     * The position is the slot of the player in the host view and is not used by the fragment.
     */
    fun newInstance(position: Int, jwtToken: String, contentId: String, playerId: String,
                    isAutoPlay: Boolean, isCastable: Boolean, envType: String, versionName: String,
                    isTablet: Boolean, colorPlayer: String, startTime: String, endTime: String,
                    pictureInPicture: Boolean) =
        PlayerFragment().apply {
            // Arguments survive recreation, which is why onViewCreated and buildParams read
            // everything back from them.
            arguments = bundleOf(
                "jwtToken" to jwtToken, "contentId" to contentId, "playerId" to playerId,
                "isAutoPlay" to isAutoPlay, "isCastable" to isCastable, "envType" to envType,
                "versionName" to versionName, "isTablet" to isTablet, "colorPlayer" to colorPlayer,
                "startTime" to startTime, "endTime" to endTime, "pictureInPicture" to pictureInPicture
            )
        }

    fun setErrorListener(listener: (String, String?) -> Unit) {
        errorListener = listener
    }

    fun setPipListener(listener: (Boolean) -> Unit) {
        pipListener = listener
    }

    fun setFullscreenListener(listener: (Boolean) -> Unit) {
        fullscreenListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.player_container }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On recreation the child fragment manager restores the player fragment, so it is not
        // built again.
        if (savedInstanceState != null) return
        val args = requireArguments()
        RuntimeDataManager.initialize(args.getString("versionName").orEmpty(), requireActivity().application)
        // contentId must be present; startTime and endTime may be missing.
        val params = buildParams(args.getString("contentId")!!, args.getString("startTime"), args.getString("endTime"))
        // Unlike PlayerActivity, this passes supportFullscreenManagement instead of
        // goFullscreenOnLandscape, along with the host activity's class name.
        childFragmentManager.beginTransaction()
            .replace(R.id.player_container, TbxPlayerFragment.newInstance(
                params, requireActivity().javaClass.name,
                supportFullscreenManagement = true,
                pictureInPictureAvailable = args.getBoolean("pictureInPicture"),
                castAvailable = args.getBoolean("isCastable"),
                isTablet = args.getBoolean("isTablet"),
                colorAccent = args.getString("colorPlayer").orEmpty()
            ))
            .commit()
    }

    /**
     * Builds the params as TbxPlayerModule does; an unknown envType falls back to DEV and empty
     * times mean no time range.
     */
    private fun buildParams(contentId: String, startTime: String?, endTime: String?): TbxPlayerParams {
        val args = requireArguments()
        // Matches the enum names exactly, so a name in another case matches nothing and gives DEV.
        val envType = UnityEnv.Type.values().find { it.name == args.getString("envType") } ?: UnityEnv.Type.DEV
        return TbxPlayerParams.Builder(contentId)
            .jwt(args.getString("jwtToken")!!)
            .projectId("-")
            .playerId(args.getString("playerId")!!)
            .envType(envType)
            .isCastable(args.getBoolean("isCastable"))
            .isAutoPlay(args.getBoolean("isAutoPlay"))
            .playerProfile(TbxPlayerParams.PlayerProfile.MINIMALIST)
            .build()
            .apply {
                this.startTime = startTime?.ifEmpty { null }
                this.endTime = endTime?.ifEmpty { null }
            }
    }

    private fun sendToService(extras: Intent.() -> Unit) {
        // With no attached activity the command is dropped; otherwise startService delivers the
        // extras to the running service or starts it.
        activity?.let { it.startService(Intent(it, TbxPlayerService::class.java).apply(extras)) }
    }

    /**
     * Pause and play use different extras: a boolean PAUSE_ACTION here, and PLAY_PAUSE_ACTION set
     * to 1 below.
     */
    fun pausePlayback() = sendToService { putExtra(TbxBasePlayerService.PAUSE_ACTION, true) }

    fun playPlayback() = sendToService { putExtra(TbxBasePlayerService.PLAY_PAUSE_ACTION, 1) }

    fun setPlayerBack() {
        playerFragment?.onBackPressed()
    }

    fun stopPlayback() {
        playerFragment?.stopCurrentPlayback()
    }

    fun changeContent(contentId: String, startTime: String?, endTime: String?) {
        // Reuses the environment, JWT and flags from the arguments; only the content and time
        // range change.
        playerFragment?.changeToNewContent(buildParams(contentId, startTime, endTime))
    }

    override fun onPlayerError(error: TbxPlayerEventError) {
        // Player errors carry no JSON, so the second value is null.
        errorListener?.invoke(error.name, null)
    }

    override fun onProviderError(error: TbxPlayerProviderError, jsonError: String?) {
        errorListener?.invoke(error.name, jsonError)
    }

    /**
     * The host activity entered or left picture-in-picture: the player tells its service, whose
     * listeners (onPictureInPictureMode below among them) hear it.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        // Does nothing while no player fragment is in the container.
        playerFragment?.pictureInPictureMode(isInPictureInPictureMode)
    }

    override fun onPictureInPictureMode(isPiP: Boolean) {
        pipListener?.invoke(isPiP)
    }

    override fun onFullscreenConfigurationChanged(fullscreen: Boolean) {
        fullscreenListener?.invoke(fullscreen)
    }
}
