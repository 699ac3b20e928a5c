package com.melvaria.tbxplayer.util

/**
 * Adds picture-in-picture and fullscreen callbacks; every method defaults to empty.
 */
interface ITbxPlayerControlsInterface : ITbxBasePlayerControlsInterface {

    /**
     * On picture in picture mode btn tap event listener
     *
     */
    fun onGoToPictureInPicture(active: Boolean) {}

    /**
     * On fullscreen config changed event listener
     *
     * @param fullscreen
     */
    fun onFullscreenConfigChanged(fullscreen: Boolean) {}
}
