package com.melvaria.tbxplayer.util

import com.melvaria.tbxplayer.model.TbxPlayerEvent
import com.melvaria.tbxplayer.model.TbxPlayerEventError
import com.melvaria.tbxplayer.model.TbxPlayerProviderError

/**
 * ITbxBasePlayerEventListener
 *
 * Base Player Event Listener Interface
 */
interface ITbxBasePlayerEventListener {

    /**
     * On Player Event Listener
     *
     * @param event
     */
    fun onPlayerEvent(event: TbxPlayerEvent) {}

    /**
     * On Player Error Event Listener
     *
     * @param error
     */
    fun onPlayerError(error: TbxPlayerEventError) {}

    /**
     * On Provider Error Event Listener
     *
     * @param error
     * @param jsonError
     */
    fun onProviderError(error: TbxPlayerProviderError, jsonError: String? = null) {}

    /**
     * On Redirect Event Listener
     *
     * @param redirectUrl Redirection url after opening provider
     */
    fun onRedirectOpen(redirectUrl: String) {}

    /**
     * On Picture in Picture Event Listener
     *
     * @param isPiP Boolean value
     */
    fun onPictureInPictureMode(isPiP: Boolean) {}

    /**
     * On TbxPlayerBaseConfiguration URN Error Listener
     *
     * @param urn Missing Urn param
     */
    fun onUrnPackageMissing(urn: String) {}
}
