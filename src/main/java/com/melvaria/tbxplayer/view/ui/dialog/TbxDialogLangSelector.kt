/*
 * Shows a paged dialog for choosing audio and subtitle tracks, in one of two modes set by the
 * constructor used. Local mode works from an ExoPlayer DefaultTrackSelector. Cast mode works from
 * a MediaInfo, the current track ids and a callback. bindContent attaches the matching pager
 * adapter to the view pager and tab layout, then wires the buttons. On OK, cast mode saves the
 * chosen languages as defaults and passes the track ids to the callback. Local mode instead
 * applies the adapter's parameters to the selector and saves the languages of the overridden audio
 * and text tracks as defaults.
 */
package com.melvaria.tbxplayer.view.ui.dialog

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.gms.cast.MediaInfo
import com.melvaria.tbxcore.view.ui.tbxdialog.TbxCoreDialogWithBind
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.databinding.DialogLangSelectorBinding
import com.melvaria.tbxplayer.util.TbxPlayerUtils
import com.melvaria.tbxplayer.view.adapter.TbxDialogLangSelectorPagerAdapter
import com.melvaria.tbxplayer.view.adapter.TbxDialogLangSelectorPagerAdapterCast

/**
 * With the no-argument constructor alone, neither mode is set, so bindContent attaches no adapter
 * and OK only dismisses.
 */
class TbxDialogLangSelector(): TbxCoreDialogWithBind<DialogLangSelectorBinding>() {

    private var pagerAdapter: TbxDialogLangSelectorPagerAdapter? = null
    private var castPagerAdapter: TbxDialogLangSelectorPagerAdapterCast? = null
    private var trackSelector: DefaultTrackSelector? = null
    private var mediaInfo: MediaInfo? = null
    private var selectedMediaTracks: LongArray? = null
    /**
     * Set only by the cast constructor with the audio id and an optional subtitle id; its being
     * non-null is what makes OK try the cast path.
     */
    private var onSelectionConfirmed: ((Long, Long?) -> Unit)? = null

    constructor(trackSelector: DefaultTrackSelector):this() {
        this.trackSelector = trackSelector
    }

    constructor(castMediaInfo: MediaInfo, currentMediaTrackSelected: LongArray?, action: ((Long, Long?) -> Unit)):this() {
        this.mediaInfo = castMediaInfo
        this.selectedMediaTracks = currentMediaTrackSelected
        this.onSelectionConfirmed = action
    }

    override fun bindContent(binding: DialogLangSelectorBinding) {
        // Nothing is bound without a context. In local mode the selector must already hold mapped
        // track info, because that info is asserted non-null when the adapter is built.
        context?.let { safeContext ->
            trackSelector?.let { trackSelector ->
                val pagerAdapter = TbxDialogLangSelectorPagerAdapter(childFragmentManager, trackSelector.currentMappedTrackInfo!!, trackSelector.parameters, safeContext.resources)
                binding.dialogLangSelectorViewPager.adapter = pagerAdapter
                this.pagerAdapter = pagerAdapter
            }
            mediaInfo?.let { safeMediaInfo ->
                val pagerAdapter = TbxDialogLangSelectorPagerAdapterCast(childFragmentManager, safeMediaInfo, selectedMediaTracks, safeContext.resources)
                binding.dialogLangSelectorViewPager.adapter = pagerAdapter
                this.castPagerAdapter = pagerAdapter
            }

            // The tab titles come from the page titles of whichever adapter was attached.
            binding.dialogLangSelectorTabLayout.setupWithViewPager(binding.dialogLangSelectorViewPager)
            binding.dialogLangSelectorCancelButton.setOnClickListener {
                dismiss()
            }
            binding.dialogLangSelectorOkButton.setOnClickListener {
                val context = binding.root.context

                if (onSelectionConfirmed != null) {
                    // If no cast track is selected, this chain yields null and dismiss is not
                    // reached here. Control then falls to the local path, which does nothing in
                    // cast mode, and the dialog is dismissed at the end.
                    castPagerAdapter?.getMediaTrackSelected()?.let { mediaTrackSelected ->
                        TbxPlayerUtils.setDefaultAudioLang(context, mediaTrackSelected.audioCode)
                        TbxPlayerUtils.setDefaultSubtitleLang(context, mediaTrackSelected.subtitleCode)
                        this.onSelectionConfirmed?.invoke(mediaTrackSelected.audioId, mediaTrackSelected.subtitleId)
                    }?.let {
                        dismiss()
                        // Returning skips the local path and its second dismiss.
                        return@setOnClickListener
                    }
                }

                // Overrides are read from the adapter's parameters, the same object just handed to
                // the selector.
                pagerAdapter?.getCurrentParameterStatus()?.let { parameterStatus ->
                    trackSelector?.setParameters(parameterStatus)

                    trackSelector?.currentMappedTrackInfo?.let { mappedTrackInfo ->
                        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                            val trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex)
                            val renderType = mappedTrackInfo.getRendererType(rendererIndex)

                            if (renderType == C.TRACK_TYPE_AUDIO) {
                                val override = parameterStatus.getSelectionOverride(rendererIndex, trackGroups)
                                override?.let { safeOverride ->

                                    safeOverride.tracks.firstOrNull()?.let { trackIndex ->
                                        TbxPlayerUtils.setDefaultAudioLang(context, trackGroups[safeOverride.groupIndex].getFormat(trackIndex).language)
                                    }
                                }
                            } else if (renderType == C.TRACK_TYPE_TEXT) {
                                val override = parameterStatus.getSelectionOverride(rendererIndex, trackGroups)
                                override?.let { safeOverride ->

                                    safeOverride.tracks.firstOrNull()?.let { trackIndex ->
                                        TbxPlayerUtils.setDefaultSubtitleLang(context, trackGroups[safeOverride.groupIndex].getFormat(trackIndex).language)
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached in local mode, and in cast mode when no cast track was selected.
                dismiss()
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_lang_selector

}
