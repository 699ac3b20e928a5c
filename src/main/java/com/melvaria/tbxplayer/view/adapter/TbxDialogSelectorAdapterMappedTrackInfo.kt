/*
 * Turns the player's mapped track info into audio and subtitle choice lists for a language dialog,
 * and turns a user's choice back into track selector parameters. The init block reads the
 * renderers once, filling both lists and taking the starting overrides from initialParameters.
 * Each select call stores a new override and saves the chosen language through TbxPlayerUtils. It
 * then rebuilds parameters from initialParameters plus both current overrides and hands them to
 * onItemSelected. The current selection is found by matching an override's group and first track
 * against the list entries.
 */
package com.melvaria.tbxplayer.view.adapter

import android.content.Context
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo
import com.melvaria.tbxcore.extension.containsSomeOf
import com.melvaria.tbxplayer.util.TbxPlayerUtils
import com.melvaria.tbxplayer.util.TrackNameProvider

class TbxDialogSelectorAdapterMappedTrackInfo(
    private val context: Context,
    private val mappedTrackInfo: MappedTrackInfo,
    private val initialParameters: DefaultTrackSelector.Parameters,
    var onItemSelected: ((parameters: DefaultTrackSelector.Parameters) -> Unit)
) : ITbxDialogLangSelectorAdapter<TbxMappedTrackInfo> {

    private var audioTracks = arrayListOf<TbxMappedTrackInfo>()
    /**
     * Starts as the override found in initialParameters and is replaced on each audio selection;
     * buildTrackParameters applies it.
     */
    private var audioOverride: SelectionOverride? = null

    private var subtitleTracks = arrayListOf<TbxMappedTrackInfo>()
    private var subtitleOverride: SelectionOverride? = null
    /**
     * Stays 0 when no renderer has text type; buildTrackParameters disables this index whenever no
     * subtitle entry is selected.
     */
    private var subtitleRendererIndex: Int = 0


    /**
     * Only renderers with tracks to show are read. If several audio or text renderers qualify, the
     * last one of each type wins. The text renderer is known even without tracks, so that turning
     * subtitles off disables it and no other renderer.
     */
    init {
        for (index in 0 until mappedTrackInfo.rendererCount) {

            if (mappedTrackInfo.getRendererType(index) == C.TRACK_TYPE_TEXT) {
                subtitleRendererIndex = index
            }
            if (TbxPlayerUtils.isTrackRenderHaveTracksToShow(mappedTrackInfo, index)) {
                when (mappedTrackInfo.getRendererType(index)) {
                    C.TRACK_TYPE_AUDIO -> {
                        audioTracks = getTrackInfos(index)
                        audioOverride = initialParameters.getSelectionOverride(
                            index, mappedTrackInfo.getTrackGroups(index)
                        )
                    }
                    C.TRACK_TYPE_TEXT -> {
                        subtitleTracks = getTrackInfos(index)
                        subtitleOverride = initialParameters.getSelectionOverride(
                            index, mappedTrackInfo.getTrackGroups(index)
                        )
                    }
                }
            }
        }
    }

    /**
     * Lists the handled tracks of one renderer in group order, then track order, with tags
     * counting up from 1. Example: handled tracks en, en, fr give tag 1 to the first en and tag 2
     * to fr.
     */
    private fun getTrackInfos(index: Int): ArrayList<TbxMappedTrackInfo> {

        val trackGroupArray = mappedTrackInfo.getTrackGroups(index)
        val langsSelected = arrayListOf<String>()
        var tag = 1L
        val trackInfos = arrayListOf<TbxMappedTrackInfo>()

        for (groupIndex in 0 until trackGroupArray.length) {

            val trackGroup = trackGroupArray[groupIndex]

            for (j in 0 until trackGroup.length) {

                // Tracks the device cannot handle are skipped and use no tag.
                if (mappedTrackInfo.getTrackSupport(index, groupIndex, j) == C.FORMAT_HANDLED) {

                    val format = trackGroup.getFormat(j)

                    // One entry per language: a later track whose language is already in the list
                    // is dropped.
                    val isLanguageListed = langsSelected.contains(format.language)
                    // A text track is accepted only if its MIME type contains "vtt" or "cea",
                    // ignoring case; a null MIME type rejects it. An audio track needs only a
                    // language not yet listed.
                    val isAccepted = !isLanguageListed &&
                            ((mappedTrackInfo.getRendererType(index) != C.TRACK_TYPE_TEXT) ||
                            (mappedTrackInfo.getRendererType(index) == C.TRACK_TYPE_TEXT &&
                                    format.sampleMimeType?.containsSomeOf(arrayOf<CharSequence>(
                                        "vtt",
                                        "cea"
                                    ), true) == true))

                    if (isAccepted) {
                        // A null language is never recorded, so every track without a language can
                        // get its own entry.
                        format.language?.let { langsSelected.add(it) }
                        trackInfos.add(
                            TbxMappedTrackInfo(
                                tag,
                                TrackNameProvider(context.resources).getTrackName(format),
                                j,
                                groupIndex,
                                index
                            )
                        )
                        // Counted only for accepted tracks, so the tags in a list run from 1 to
                        // its size without gaps.
                        tag++
                    }
                }
            }
        }

        return trackInfos
    }

    /**
     * Always starts from initialParameters rather than an earlier result, so each call puts both
     * current overrides onto the same base.
     */
    private fun buildTrackParameters() : DefaultTrackSelector.Parameters {

        val trackSelectionParametersBuild = initialParameters.buildUpon()

        // apply selected audio
        getCurrentSelectedAudio()?.run {

            // Re-enables the audio renderer in case the base parameters had it disabled.
            trackSelectionParametersBuild.setRendererDisabled(
                this.rendererIndex, false
            )

            trackSelectionParametersBuild.setSelectionOverride(
                this.rendererIndex,
                mappedTrackInfo.getTrackGroups(this.rendererIndex),
                audioOverride
            )
        }

        // apply selected subtitles
        getCurrentSelectedSubtitle()?.apply {
            trackSelectionParametersBuild.setRendererDisabled(
                this.rendererIndex, false
            )

            val selectedTrack = trackSelectionParametersBuild.setSelectionOverride(
                this.rendererIndex,
                mappedTrackInfo.getTrackGroups(this.rendererIndex),
                subtitleOverride
            )

            // disable subtitles by default
            if (selectedTrack == null) {
                trackSelectionParametersBuild.setRendererDisabled(
                    subtitleRendererIndex, true
                )
            }
        } ?: run {
            // special case if no subtitles found
            trackSelectionParametersBuild.setRendererDisabled(
                subtitleRendererIndex, true
            )
        }

        return trackSelectionParametersBuild.build()
    }

    /**
     * Both lists count tags from 1, so the same tag appears in each; look a tag up only in the
     * list it came from.
     */
    override fun getAudioTrackInfoByTag(tag: Long): TbxMappedTrackInfo? {
        return audioTracks.firstOrNull { it.tag == tag }
    }

    override fun getAudioTracksList(): ArrayList<TbxMappedTrackInfo> {
        return audioTracks
    }

    override fun getCurrentSelectedAudio(): TbxMappedTrackInfo? {
        // Returns the first entry whose group equals the override's group and whose track index
        // equals the override's first track. The result is null when there is no override or it
        // points at a track that got no entry, such as a repeated language.
        return audioTracks.firstOrNull {
            audioOverride?.run {
                this.groupIndex == it.groupIndex &&
                        tracks?.firstOrNull() == it.trackIndex
            } ?: false
        }
    }

    /**
     * Matches the same way as getCurrentSelectedAudio; a null result makes buildTrackParameters
     * disable the text renderer.
     */
    override fun getCurrentSelectedSubtitle(): TbxMappedTrackInfo? {
        return subtitleTracks.firstOrNull {
            subtitleOverride?.run {
                this.groupIndex == it.groupIndex &&
                        tracks?.firstOrNull() == it.trackIndex
            } ?: false
        }
    }

    override fun getSubtitleTrackInfoByTag(tag: Long): TbxMappedTrackInfo? {
        return subtitleTracks.firstOrNull { it.tag == tag }
    }

    override fun getSubtitleTrackList(): ArrayList<TbxMappedTrackInfo> {
        return subtitleTracks
    }

    override fun selectAudioTrack(trackInfo: TbxMappedTrackInfo) {

        // The override holds only this one track, so the first-track match in
        // getCurrentSelectedAudio finds this entry.
        audioOverride = SelectionOverride(
            trackInfo.groupIndex,
            trackInfo.trackIndex
        )

        // save selected audio lang
        mappedTrackInfo.getTrackGroups(trackInfo.rendererIndex)
            .get(trackInfo.groupIndex)
            .getFormat(trackInfo.trackIndex)
            .language
            .run {
                // The language can be null and is passed on unchanged.
                TbxPlayerUtils.setDefaultAudioLang(
                    context, this
                )
            }

        // The built parameters also carry the current subtitle override, so choosing audio keeps
        // the subtitle state.
        onItemSelected(buildTrackParameters())
    }

    override fun selectSubtitleTrack(trackInfo: TbxMappedTrackInfo?) {

        // A null trackInfo clears the override, which turns subtitles off, because no entry
        // matches and buildTrackParameters then disables the text renderer.
        subtitleOverride = trackInfo?.run {
            SelectionOverride(
                trackInfo.groupIndex,
                trackInfo.trackIndex
            )
        }

        // save selected subtitle lang
        trackInfo?.run {
            mappedTrackInfo.getTrackGroups(trackInfo.rendererIndex)
                .get(trackInfo.groupIndex)
                .getFormat(trackInfo.trackIndex)
                .language
        }.run {
            // Runs even when trackInfo is null, so turning subtitles off saves a null language.
            TbxPlayerUtils.setDefaultSubtitleLang(
                context, this
            )
        }

        onItemSelected( buildTrackParameters() )
    }
}
