/*
 * Defines a generic contract for listing and selecting audio and subtitle tracks, each a
 * TbxTrackInfo identified by a numeric tag. The tag-based selectors resolve a tag through the
 * lookup methods, then hand the track to the typed select methods.
 */
package com.melvaria.tbxplayer.view.adapter

interface ITbxDialogLangSelectorAdapter<T: ITbxDialogLangSelectorAdapter.TbxTrackInfo> {
    fun getSubtitleTrackList(): ArrayList<T>
    fun getAudioTracksList(): ArrayList<T>

    fun getCurrentSelectedAudio(): T?
    fun getCurrentSelectedSubtitle(): T?

    fun getAudioTrackInfoByTag(tag: Long): T?
    fun getSubtitleTrackInfoByTag(tag: Long): T?
    fun selectAudioTrack(trackInfo: T)
    fun selectSubtitleTrack(trackInfo: T?)

    fun selectAudioTrackByTag(tag: Long) {
        // An unknown audio tag returns early, so the current audio selection is left untouched.
        val track = getAudioTrackInfoByTag(tag) ?: return
        selectAudioTrack(track)
    }

    fun selectSubtitleTrackByTag(tag: Long?) {
        // A null or unknown tag reaches selectSubtitleTrack as null rather than being ignored.
        val track = tag?.let { getSubtitleTrackInfoByTag(it) }
        selectSubtitleTrack(track)
    }

    open class TbxTrackInfo(
        val tag: Long,
        val label: String
    ) {

    }
}
