/*
 * Error kinds the player can report for cast sessions.
 */
package com.melvaria.tbxplayer.model

enum class TbxPlayerCastEventError {
    UNKNOWN,
    DEVICE_DISAPPEAR_NOT_RESPONDING,
    CAST_SESSION_NOT_READY,
    NOT_CASTABLE_CONTENT,
    USER_LOGOUT,
    MEDIA_DATA_ERROR
}
