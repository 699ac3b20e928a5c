/*
 * Categories of playback errors the player can report.
 */
package com.melvaria.tbxplayer.model

enum class TbxPlayerEventError {
    DEVICE_ROOTED,
    RENDERER,
    SOURCE,
    UNEXPECTED
}
