package com.melvaria.tbxplayer.util

/**
 * ITbxPlayerEventListener
 *
 * Player Event Listener Interface
 */
interface ITbxPlayerEventListener : ITbxBasePlayerEventListener {

    /**
     * On Fullscreen Event Listener
     *
     * @param fullscreen Boolean value
     */
    fun onFullscreenConfigurationChanged(fullscreen: Boolean) {}
}
