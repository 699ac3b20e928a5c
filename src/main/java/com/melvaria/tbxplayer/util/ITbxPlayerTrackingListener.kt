package com.melvaria.tbxplayer.util

/**
 * The default is empty, so implementers override only when needed.
 */
interface ITbxPlayerTrackingListener {

    /**
     * On Player View Event Listener
     *
     */
    fun onPlayerView(params: String) {}
}
