/*
 * Describes how a content can be played: either a media stream with its format, DRM, ads,
 * watermark and tracks, or a redirect URL. Derived properties condense the raw fields for the
 * player into whether the kind is main, whether the DRM is usable, which decoder to use and which
 * ad to show.
 */
package com.melvaria.tbxcore.model.contenturl

import com.google.gson.annotations.SerializedName
import com.melvaria.tbxcore.model.Ad
import com.melvaria.tbxcore.model.AudioSubtitleTrack
import com.melvaria.tbxcore.model.HboResponse
import com.melvaria.tbxcore.model.Watermark

/**
 * One playable variant of a content. Gson leaves absent fields null or false.
 */
data class Entitlement(
    @SerializedName("url") val url: String,
    @SerializedName("type") val type: Type,
    @SerializedName("kind") val kind: String?,
    @SerializedName("contentType") val contentType: ContentType?,
    @SerializedName("extension") val extension: String?,
    @SerializedName("language") val language: String?,
    @SerializedName("hasDRM") val hasDRM: Boolean,
    @SerializedName("drmLicense") val drmLicense: String?,
    @SerializedName("drmUuid") var drmUuid: String?,
    @SerializedName("hboAuthUrl") val hboAuthUrl: String?,
    @SerializedName("ads") val ads: List<Ad>?,
    @SerializedName("watermark") val watermark: Watermark?,
    @SerializedName("hasTextTracks") val hasTextTracks: Boolean?,
    @SerializedName("tracks") val tracksList: List<AudioSubtitleTrack>?,
    @SerializedName("subtitles") val subtitleList: List<AudioSubtitleTrack>?
) {
    /**
     * Filled on the device once the HBO manifest info is fetched; never sent or received.
     */
    @Transient
    var hboDrmInfo: HboResponse? = null

    /**
     * Exact, case-sensitive match, so "Main" or a null kind gives false.
     */
    val isKindMain: Boolean
        get() = kind == "main"

    /**
     * DRM is usable when a licence comes with it, either directly or through the HBO auth URL.
     */
    val hasValidDrm: Boolean
        get() = hasDRM && !(drmLicense.isNullOrBlank() && hboAuthUrl.isNullOrBlank())

    /**
     * A missing content type gives NONE, so callers can choose a decoder without a null check.
     */
    val decodeType: DecodeType
        get() = contentType?.decodeType ?: DecodeType.NONE

    /**
     * Only the first ad is used, and the result is null when the list is null or empty.
     */
    val availableAd: Ad?
        get() = ads?.firstOrNull()

    /**
     * Gson accepts the lower-case or upper-case name.
     */
    enum class Type {
        @SerializedName(value = "media", alternate = ["MEDIA"])
        MEDIA,

        @SerializedName(value = "redirect", alternate = ["REDIRECT"])
        REDIRECT;

        val isMedia: Boolean get() = this == MEDIA
        val isRedirect: Boolean get() = this == REDIRECT
    }

    /**
     * NONE is used when no known format is given.
     */
    enum class DecodeType { DASH, HLS, MP4, NONE }

    /**
     * Each content type fixes both its MIME type and its decoder. Only the exact MIME text is
     * accepted, so application/x-mpegurl in lower case parses to null.
     */
    enum class ContentType(val mimeType: String, val decodeType: DecodeType) {
        @SerializedName("application/dash+xml")
        DASH("application/dash+xml", DecodeType.DASH),

        @SerializedName("application/x-mpegURL")
        HLS("application/x-mpegURL", DecodeType.HLS),

        @SerializedName("video/mp4")
        MP4("video/mp4", DecodeType.MP4)
    }
}
