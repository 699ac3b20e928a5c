/*
 * Serves as the player's helper object: it saves and reads default audio and subtitle languages in
 * one private preferences file, builds ExoPlayer media sources and subtitle configurations from an
 * Entitlement, and rebuilds track-selector overrides from a current selection. It also formats
 * playback times, checks for root indicators and turns an entitlement response into either a
 * success callback or a typed error. The language setters normalize codes before saving, so the
 * getters return the normalized form. Override building relies on getFormatTrackType to send each
 * selection to a renderer, and canShowLangSelectDialog relies on isTrackRenderHaveTracksToShow.
 * The mutable allowRootedDevices flag is shared by every caller of isDeviceRooted.
 */
package com.melvaria.tbxplayer.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.widget.ImageView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.FixedTrackSelection
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.melvaria.tbxcore.extension.firstThumbImageOrNull
import com.melvaria.tbxcore.managers.RuntimeDataManager
import com.melvaria.tbxcore.model.AudioSubtitleTrack
import com.melvaria.tbxcore.model.Image
import com.melvaria.tbxcore.model.content.Content
import com.melvaria.tbxcore.model.contenturl.Entitlement
import com.melvaria.tbxcore.model.unity.player.UnityGetEntitlementsRequest
import com.melvaria.tbxcore.repository.UnityPlayerRepository
import com.melvaria.tbxcore.util.UnityImageUtils
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.model.TbxPlayerProviderError
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import kotlin.jvm.JvmStatic

object TbxPlayerUtils {

    /**
     * When true, isDeviceRooted returns false without running any check; it is one global switch
     * on the object, not a per-call option.
     */
    var allowRootedDevices = false

    @JvmStatic
    fun getDefaultAudioLang(context: Context): String {
        // Reads the key that setDefaultAudioLang writes; with nothing stored it falls back to
        // "es", so unlike the subtitle getter it never returns null.
        return context
            .getSharedPreferences(
                "default_lang_preferences",
                Context.MODE_PRIVATE
            )
            .getString("default_audio_lang", null)
            ?: "es"
    }

    @JvmStatic
    fun getDefaultSubtitleLang(context: Context): String? {
        // Returns null when no subtitle language was ever stored or after setDefaultSubtitleLang
        // was called with null.
        return context
            .getSharedPreferences(
                "default_lang_preferences",
                Context.MODE_PRIVATE
            )
            .getString("default_subtitles_lang", null)
    }

    @JvmStatic
    fun getMediaSourceWithExtraTracks(
        entitlement: Entitlement,
        mediaSource: MediaSource,
        mediaDataSourceFactory: DataSource.Factory
    ): MediaSource {
        // Each VTT track wraps the previous result in a new MergingMediaSource, so two tracks give
        // Merging(Merging(source, sub1), sub2); with no text tracks the given source comes back
        // unchanged.
        var mediaSourceWithExtraTracks = mediaSource
        //SUBTITLES TRACKS
        if (entitlement.hasTextTracks == true) {
            val vttTracks = entitlement.tracksList?.filter {
                it.contentType == AudioSubtitleTrack.Type.VTT
            }
            vttTracks?.forEach { subtitle ->
                val mimeType = when (subtitle.contentType) {
                    AudioSubtitleTrack.Type.VTT -> MimeTypes.TEXT_VTT
                    else -> MimeTypes.TEXT_VTT
                }
                // Each subtitle is loaded as a single sample with an unknown duration
                // (C.TIME_UNSET), tagged with the track's langShortCode so it can be matched by
                // language later.
                val textMediaSource =
                    SingleSampleMediaSource.Factory(mediaDataSourceFactory).createMediaSource(
                        MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.uri))
                            .setMimeType(mimeType)
                            .setLanguage(subtitle.langShortCode).build(),
                        C.TIME_UNSET
                    )
                mediaSourceWithExtraTracks =
                    MergingMediaSource(mediaSourceWithExtraTracks, textMediaSource)
            }
        }
        return mediaSourceWithExtraTracks
    }

    @JvmStatic
    fun getMediaItemSubtitleList(entitlement: Entitlement): ArrayList<MediaItem.SubtitleConfiguration> {
        val availableSubtitleTracks =
            ArrayList<MediaItem.SubtitleConfiguration>()
        // A null subtitleList gives an empty list; the MIME type set on each entry is the text
        // form of contentType as produced by the string template.
        val subtitles = entitlement.subtitleList ?: emptyList()
        subtitles.forEach { subtitle ->
            availableSubtitleTracks.add(
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.uri))
                    .setMimeType("${subtitle.contentType}")
                    .setLanguage(subtitle.langShortCode)
                    .build()
            )
        }
        return availableSubtitleTracks
    }

    @JvmStatic
    fun getTrackSelectorOverrideParams(
        trackSelector: DefaultTrackSelector,
        trackSelectionArray: TrackSelectionArray
    ): DefaultTrackSelector.Parameters.Builder {
        // The builder starts from the selector's current parameters; if no mapped track info
        // exists yet, it is returned with nothing changed.
        val builder = trackSelector.buildUponParameters()
        trackSelector.currentMappedTrackInfo?.apply {
            var audioRendererIndex: Int? = null
            var textRendererIndex: Int? = null
            // Only the last audio renderer and the last text renderer found are kept, and the
            // indices stay null if none exist.
            for (rendererIndex in 0 until rendererCount) {
                if (getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
                    audioRendererIndex = rendererIndex
                } else if (getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                    textRendererIndex = rendererIndex
                }
            }

            var textTracksSelectedInTrackSelection = false
            // Only FixedTrackSelection entries are replayed as overrides; any other selection type
            // in the array is ignored, and so is a renderer with no selection (a null entry).
            for (trackSelection in trackSelectionArray.all.filterNotNull()) {
                if (trackSelection is FixedTrackSelection) {
                    val selectedFormat = trackSelection.selectedFormat
                    // The track type comes from the selected format, so a selection whose format
                    // has an audio sample MIME type is sent to audioRendererIndex; video or
                    // unknown types map to null and set no override.
                    val rendererIndexSelected = when (getFormatTrackType(selectedFormat)) {
                        C.TRACK_TYPE_AUDIO -> audioRendererIndex
                        C.TRACK_TYPE_TEXT -> {
                            textTracksSelectedInTrackSelection = true
                            textRendererIndex
                        }

                        else -> null
                    }
                    rendererIndexSelected?.also {
                        // Clearing first drops any earlier override on this renderer before the
                        // replayed one is set.
                        builder.clearSelectionOverrides(it)
                        val selectedTrackGroup = trackSelection.trackGroup
                        // The group is located by equality among the renderer's own groups; when
                        // no group matches, no override is set, although the renderer's overrides
                        // were already cleared.
                        val selectedTrackGroupLocalIndex =
                            (0 until getTrackGroups(it).length).find { idx ->
                                getTrackGroups(it)[idx] == selectedTrackGroup
                            }
                        selectedTrackGroupLocalIndex?.let { groupIndex ->
                            builder.setSelectionOverride(
                                it,
                                getTrackGroups(it),
                                DefaultTrackSelector.SelectionOverride(
                                    groupIndex,
                                    trackSelection.selectedIndex
                                )
                            )
                        }
                    }
                    // This runs after each fixed selection and uses the flag as set so far; when
                    // no text selection has been seen yet, text overrides are cleared and tracks
                    // flagged default are excluded from automatic text selection.
                    if (textRendererIndex != null && !textTracksSelectedInTrackSelection) {
                        builder.clearSelectionOverrides(textRendererIndex)
                        builder.setDisabledTextTrackSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    }
                }
            }
        }
        return builder
    }

    fun formatTimeFromMilliSecs(ms: Long, sb: StringBuilder) {
        // Clears the reused buffer; a negative time, such as C.TIME_UNSET, is shown as "--".
        sb.setLength(0)
        if (ms < 0) {
            sb.append("--")
        } else {
            formatTimeFromSeconds(ms / 1000, sb)
        }
    }

    fun formatTimeFromSeconds(seconds: Long, sb: StringBuilder) {
        // Worked example: 3725 s gives totalMinutes 62, h 1, s 5 and minutes 2, written as
        // "1:02:05"; 65 s gives "1:05" and 5 s gives "0:05", so minutes are zero-padded only when
        // hours are shown.
        val t60: Long = 60
        val totalMinutes = seconds / t60
        val h = totalMinutes / t60
        val s = seconds - totalMinutes * t60
        val minutes = totalMinutes - h * t60
        sb.setLength(0)
        if (h > 0L) {
            sb.append(h).append(':')
            if (minutes < 10L) {
                sb.append('0')
            }
        }
        sb.append(minutes).append(':')
        if (s < 10L) {
            sb.append('0')
        }
        sb.append(s)
    }


    @JvmStatic
    fun isDeviceRooted(): Boolean {
        // Android TV devices and the override flag skip every check below.
        if (allowRootedDevices || RuntimeDataManager.isAndroidTv) return false
        val buildTags = Build.TAGS
        // A build tagged "test-keys" was signed with test keys, which counts as rooted right away.
        if (buildTags?.contains("test-keys") == true) return true
        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
        )

        // Returns at the first listed su or Superuser path that exists.
        for (path in paths) {
            if (File(path).exists()) return true
        }

        // Spawning a process is the last and most costly check, reached only when every cheaper
        // test found nothing.
        return isSuBinaryAvailable()
    }

    @JvmStatic
    fun isSuBinaryAvailable(): Boolean {
        var process: Process? = null
        return try {
            // which prints the path of su when it finds it, so any line of output counts as
            // present; an exception, for example when which itself is absent, gives false, and the
            // process is destroyed in every case.
            process = Runtime.getRuntime().exec(arrayOf("/system/xbin/which", "su"))
            BufferedReader(InputStreamReader(process.inputStream)).readLine() != null
        } catch (t: Throwable) {
            false
        } finally {
            process?.destroy()
        }
    }

    /**
     * The track type is resolved from the sample MIME type first, then from the codecs string,
     * then from hints: a format with no MIME type or codecs but a width of 1280 is treated as
     * video, and one with only a sample rate as audio.
     */
    @JvmStatic
    fun getFormatTrackType(format: Format): Int {
        // Check if the type is defined by the sample MIME type
        val trackType = MimeTypes.getTrackType(format.sampleMimeType)
        if (trackType != C.TRACK_TYPE_UNKNOWN) {
            return trackType
        }

        // Otherwise, try checking the codecs attribute
        return if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
            C.TRACK_TYPE_VIDEO
        } else if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
            C.TRACK_TYPE_AUDIO
        } else if (MimeTypes.getTextMediaMimeType(format.codecs) != null) {
            C.TRACK_TYPE_TEXT
        } else if (format.width != Format.NO_VALUE || format.height != Format.NO_VALUE) {
            // Derive a stream type only when there's stronger indication of it being video (ex. width or height are defined).
            C.TRACK_TYPE_VIDEO
        } else if (format.channelCount != Format.NO_VALUE || format.sampleRate != Format.NO_VALUE) {
            // Channel count and sample rate are strong indication for an audio stream.
            C.TRACK_TYPE_AUDIO
        } else {
            C.TRACK_TYPE_UNKNOWN
        }
    }

    @JvmStatic
    fun setDefaultAudioLang(context: Context, value: String?) {
        // Saving goes through saveLangPreference, so codes such as "eng" are stored as "en".
        saveLangPreference(context, "default_audio_lang", value)
    }

    @JvmStatic
    fun setDefaultSubtitleLang(context: Context, value: String?) {
        saveLangPreference(context, "default_subtitles_lang", value)
    }

    @JvmStatic
    fun saveLangPreference(context: Context, key: String, value: String?) {
        //A null value removes the stored preference
        if (value == null) {
            context
                .getSharedPreferences(
                    "default_lang_preferences",
                    Context.MODE_PRIVATE
                )
                .edit()
                ?.remove(key)
                ?.apply()
        } else {
            // Matching is exact and case-sensitive: "EN", "eng" and "en" are stored as "en", and
            // likewise for es and pt, while any other value, such as "fr" or "En", is stored
            // unchanged.
            context
                .getSharedPreferences(
                    "default_lang_preferences",
                    Context.MODE_PRIVATE
                )
                .edit()
                ?.putString(
                    key,
                    when (value) {
                        "EN",
                        "eng",
                        "en" -> "en"

                        "ES",
                        "spa",
                        "es" -> "es"

                        "PT",
                        "por",
                        "pt" -> "pt"

                        else -> value
                    }
                )
                ?.apply()
        }
    }

    @JvmStatic
    fun isTrackRenderHaveTracksToShow(
        mappedTrackInfo: MappingTrackSelector.MappedTrackInfo,
        rendererIndex: Int
    ): Boolean {
        // Only audio and text renderers can qualify, each by its own rule; every other renderer
        // type gives false.
        val rendererType = mappedTrackInfo.getRendererType(rendererIndex)
        val trackGroupArray = mappedTrackInfo.getTrackGroups(rendererIndex)
        if (rendererType == C.TRACK_TYPE_TEXT || rendererType == C.TRACK_TYPE_AUDIO) {
            if (trackGroupArray.length == 0) {
                return false
            }
            // A single audio group leaves nothing to choose, so audio needs at least two groups:
            // one group gives false and two give true.
            if (rendererType == C.TRACK_TYPE_AUDIO && trackGroupArray.length <= 1) {
                return false
            }
            if (rendererType == C.TRACK_TYPE_TEXT) {
                // A text renderer qualifies only when at least one format in any of its groups
                // declares a language.
                for (trackGroupIndex in 0 until trackGroupArray.length) {
                    val trackGroup = trackGroupArray[trackGroupIndex]
                    for (formatIndex in 0 until trackGroup.length) {
                        if (trackGroup.getFormat(formatIndex).language != null) return true
                    }
                }
                return false
            }
            return true
        }
        return false
    }

    @JvmStatic
    fun canShowLangSelectDialog(
        mappedTrackInfo: MappingTrackSelector.MappedTrackInfo
    ): Boolean {
        // The dialog is allowed as soon as any one renderer has tracks worth showing.
        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            if (isTrackRenderHaveTracksToShow(mappedTrackInfo, rendererIndex)) return true
        }
        return false
    }

    suspend fun getEntitlementAndCanPlay(
        params: TbxPlayerParams,
        request: UnityGetEntitlementsRequest,
        onSuccess: suspend (response: UnityPlayerRepository.GetEntitlementResponse?) -> Unit,
        onFailure: (error: TbxPlayerProviderError, rawErrorMessage: String) -> Unit,
        onUrnError: (urn: String) -> Unit,
    ) {
        // Errors are collected first and reported once at the end, so exactly one of onFailure,
        // onSuccess or onUrnError runs.
        var error: TbxPlayerProviderError? = null
        var rawErrorMessage: String? = null
        val response = UnityPlayerRepository.getEntitlementAndCanPlay(
            params.netParams,
            request
        )
        if (response.isSuccess) {
            response.responseData?.let {
                if (!it.canPlay) {
                    error = TbxPlayerProviderError.DEVICE_CONCURRENCE_MAX_REACHED
                }
                // This check runs after the canPlay check, so missing content or an empty
                // entitlement list replaces a concurrence error with CONTENT_ERROR.
                if (it.contentUrl?.content == null || it.contentUrl?.entitlementList.isNullOrEmpty()) {
                    error = TbxPlayerProviderError.CONTENT_ERROR
                }
            } ?: run {
                // A successful response with no data is reported as a concurrence error.
                error = TbxPlayerProviderError.DEVICE_CONCURRENCE_MAX_REACHED
            }
        } else if (response.isNetworkIssues || response.isNoConnection) {
            error = TbxPlayerProviderError.NO_CONNECTION
        } else {
            // For server errors the raw error JSON is kept for onFailure, and the when below picks
            // the first matching rule, in the order written.
            rawErrorMessage = response.error?.toJsonString()
            error = when {
                listOf(
                    "GE-001",
                    "CIB-001",
                ).contains(response.error?.errorCode) -> {
                    TbxPlayerProviderError.USER_GEO_BLOCK_CAN_NOT_PLAY
                }

                // With a non-blank ctaUrn the URN goes to onUrnError and the function returns at
                // once, with neither onFailure nor onSuccess called; a null or blank URN falls
                // back to USER_NO_HAS_ACCESS_URN.
                response.error?.isUserHasNoAccessURNError() == true -> {
                    params.ctaUrn?.takeIf { urn -> urn.isNotBlank() }?.let { urn ->
                        onUrnError(urn)
                        return
                    } ?: TbxPlayerProviderError.USER_NO_HAS_ACCESS_URN
                }

                response.error?.isDeviceError() == true -> TbxPlayerProviderError.DEVICE_LOGOUT
                response.error?.isErrorCode("CP-037") == true -> {
                    TbxPlayerProviderError.JWT_EXPIRED
                }

                response.error?.isAuthTokenError() == true -> TbxPlayerProviderError.JWT_INVALID
                response.isForbidden -> TbxPlayerProviderError.FORBIDDEN_CONTENT
                else -> TbxPlayerProviderError.UNKNOWN
            }
        }
        error?.let {
            // onFailure receives an empty string when no raw message was captured, which covers
            // every path except server errors that carry an error body.
            onFailure(it, rawErrorMessage.orEmpty())
            return
        }
        // Reached only for a successful response whose data has canPlay true, content present and
        // a non-empty entitlement list.
        onSuccess(response.responseData)
    }

    fun setUpNextEpisodeViewImage(
        imageView: ImageView,
        nextContent: Content,
        noCropImageOption: Boolean
    ): Pair<Image, UnityImageUtils.PicassoLoadOnUnityImageBuilder>? {
        // The first thumbnail is preferred over the content's first image, and the result is null
        // when neither exists; the ratio type passed to the builder follows whether the chosen
        // image is a thumb.
        val nextEpisodeInfoImages = nextContent.images
        val image = nextEpisodeInfoImages?.firstThumbImageOrNull()
            ?: nextContent.getFirstImage()
        return image?.let {
            image to UnityImageUtils.PicassoLoadOnUnityImageBuilder(
                imageView,
                it,
                noCropImageOption,
                if (image.isThumb()) Image.RatioType.THUMB else Image.RatioType.POSTER
            )
        }
    }
}
