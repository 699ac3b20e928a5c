/*
 * Links cast events to local playback. When the player params mark the content as castable,
 * onInitPlayback registers a cast listener on the mobile controls; otherwise it removes that
 * listener. The listener builds cast params from the current playback position. It stops local
 * playback once content launches on the cast device. It resumes the local player after a failed
 * launch, a broken session or a disconnect.
 */
package com.melvaria.tbxplayer.view.ui

import android.app.Application
import com.melvaria.tbxplayer.manager.TbxCastManager
import com.melvaria.tbxplayer.model.TbxCastParams
import com.melvaria.tbxplayer.model.TbxPlayerCastEventError
import com.melvaria.tbxplayer.util.TbxPlayerMediaSessionManager
import com.melvaria.tbxplayer.viewmodel.PlayerServiceViewModel

class TBXPlayer(
    app: Application,
    viewModel: PlayerServiceViewModel,
    tbxPlayerMediaSessionManager: TbxPlayerMediaSessionManager
) : TbxBasePlayer(app, viewModel, tbxPlayerMediaSessionManager) {

    private val castListener = object : TbxCastManager.ITbxCastManagerListener {
        // Yields null when there are no player params or the content is not castable, so no cast
        // params are offered.
        override val castEntitlementParams: TbxCastParams? get() {
            return viewModel.tbxPlayerParams?.let {
                return if (it.isCastable) viewModel.getCastParamsFromPlayableEntitlement(player?.currentPosition)
                else null

            }
        }

        override fun onCastContentLaunchAttemptFailed(errorType: TbxPlayerCastEventError) {
            returnToPlaybackAfterCastFailure()
        }

        override fun onCastContentSuccessfullyLaunched(id: String) {
            stopPlaybackByStartCasting()
        }

        override fun onCastSessionConnectionBroken(errorType: TbxPlayerCastEventError) {
            returnToPlaybackAfterCastFailure()
        }

        override fun onCastSessionDisconnected() {
            returnToPlaybackAfterCastFailure()
        }
    }

    private fun returnToPlaybackAfterCastFailure() {
        player?.play()
    }

    /**
     * Both branches cast mTbxPlayerControls to TbxPlayerControlsMobile, so another controls type
     * throws ClassCastException; null params leave the listener untouched.
     */
    override fun onInitPlayback() {
        viewModel.tbxPlayerParams?.let {
            if (it.isCastable) {
                (mTbxPlayerControls as TbxPlayerControlsMobile).addCastListener(castListener)
            } else {
                (mTbxPlayerControls as TbxPlayerControlsMobile).removeCastListener(castListener)
            }
        }

    }
}
