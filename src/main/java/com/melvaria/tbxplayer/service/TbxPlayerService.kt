/*
 * Reacts to the view model's one-shot cast event: it stops local playback and builds cast
 * parameters from the player's resume position. If that works, the parameters go to the cast
 * manager; otherwise a player error is reported. The service then stops itself, and other event
 * types are ignored.
 */
package com.melvaria.tbxplayer.service

import com.melvaria.tbxplayer.manager.TbxCastManager
import com.melvaria.tbxplayer.model.TbxPlayerEventError
import com.melvaria.tbxplayer.viewmodel.PlayerBaseServiceViewModel

class TbxPlayerService : TbxBasePlayerService() {

    override fun onGeneralSingleLiveEvent(singleLiveEventType: PlayerBaseServiceViewModel.SingleLiveEventType) {
        when (singleLiveEventType) {
            PlayerBaseServiceViewModel.SingleLiveEventType.PLAY_CONTENT_ON_CAST -> {
                mTbxPlayer?.stopPlaybackByStartCasting()
                val castingParams = mViewModel.getCastParamsFromPlayableEntitlement(mTbxPlayer?.resumePosition)
                castingParams?.let {
                    TbxCastManager.startCastForEntitlement(applicationContext, it)
                } ?: run {
                    mViewModel.playerError(TbxPlayerEventError.UNEXPECTED)
                }
                stopSelf()
            }
            else -> {}
        }
    }
}
