/*
 * Playback and loading state changes the player can report.
 */
package com.melvaria.tbxplayer.model

enum class TbxPlayerEvent {
    LOADING_SHOW,
    LOADING_HIDE,
    PLAYBACK_ENDED,
    PLAYBACK_PAUSE,
    PLAYBACK_PLAYING,
    PLAYER_READY,
    PLAYER_BUFFERING
}
