/*
 * Player service view model that sends new content to the cast device while casting and builds
 * cast parameters from the current entitlement and content URL.
 */
package com.melvaria.tbxplayer.viewmodel

import android.app.Application
import com.melvaria.tbxplayer.manager.TbxCastManager
import com.melvaria.tbxplayer.model.TbxCastParams

class PlayerServiceViewModel(app: Application) : PlayerBaseServiceViewModel(app) {

    /**
     * The casting state is checked on each call, so the event type follows whether casting is
     * active at that moment.
     */
    override fun getSingleLiveEventTypeOnStartPlaybackForNewContent(): SingleLiveEventType {
        return if(TbxCastManager.isCurrentlyCasting(app.applicationContext)) {
            SingleLiveEventType.PLAY_CONTENT_ON_CAST
        }
        else {
            super.getSingleLiveEventTypeOnStartPlaybackForNewContent()
        }
    }

    /**
     * Properties are copied into locals so the null checks allow Kotlin smart casts; the result is
     * null unless net params, entitlement and content URL are all present.
     */
    fun getCastParamsFromPlayableEntitlement(currentPlaybackPosition: Long? = null): TbxCastParams? {
        val netParams = tbxPlayerParams?.netParams
        val entitlement = this.playableEntitlement
        val contentUrl = this.contentUrl

        if(netParams != null && entitlement != null && contentUrl != null) {
            return TbxCastParams(
                netParams,
                entitlement,
                contentUrl,
                tbxPlayerParams?.ctaChannel,
                tbxPlayerParams?.isLiveProgressBar ?: false,
                currentPlaybackPosition ?: (contentUrl.bookmark?.positionMillis ?: 0L),
                tbxPlayerParams?.isCastable ?: false,
                broadcastList
            )
        }
        return null
    }
}
