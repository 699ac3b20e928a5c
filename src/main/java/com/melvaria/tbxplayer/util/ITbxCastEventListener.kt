package com.melvaria.tbxplayer.util

import com.melvaria.tbxplayer.model.TbxPlayerCastEventError

/**
 * ITbxCastEventListener
 *
 * Chromecast Player Event listener Interface
 */
interface ITbxCastEventListener {

    /**
     * On Chromecast session starting Event Listener
     *
     * @param castDeviceName Chromecast's device name
     */
    fun onCastSessionStarting(castDeviceName: String?) {}

    /**
     * On Chromecast session successfully connected Event Listener
     *
     */
    fun onCastSessionSuccessfullyConnected() {}

    /**
     * On Chromecast session connection broken Event Listener
     *
     */
    fun onCastSessionConnectionBroken(errorType: TbxPlayerCastEventError) {}

    /**
     * On Chromecast session correctly disconnected Event Listener
     *
     */
    fun onCastSessionCorrectlyDisconnected() {}

    /**
     * On Chromecast attempt to launching content Event Listener
     *
     */
    fun onCastContentLaunchAttempt() {}

    /**
     * On Chromecast content successfully launched Event Listener
     *
     */
    fun onCastContentSuccessfullyLaunched() {}

    /**
     * On Chromecast attempt to launching content failed Event Listener
     *
     * @param errorType Reason of failure
     */
    fun onCastContentLaunchAttemptFailed(errorType: TbxPlayerCastEventError) {}
}
