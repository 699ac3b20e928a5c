/*
 * Gson-mapped, serializable image description that judges shape in two ways: imgType is the
 * declared RatioType read from JSON, while type derives THUMB or POSTER from the Size ratio.
 * Helpers report emptiness, tags and ratio-name groups.
 */
package com.melvaria.tbxcore.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Image(

    @SerializedName("url")
    val url: String?,

    @SerializedName("size")
    val size: Size?,

    @SerializedName("type")
    val imgType: RatioType? = null,

    @SerializedName("tags")
    val tagList: ArrayList<String>? = null
) : Serializable {

    /**
     * Computed once at construction and ignores tagList, so EMPTY counts as empty, as does any
     * image lacking url, size and type.
     */
    val isEmpty: Boolean = (url == null && size == null && imgType == null)

    fun isPoster(): Boolean {
        return imgType == RatioType.POSTER
    }

    fun isThumb(): Boolean {
        return imgType == RatioType.THUMB
    }

    /**
     * Landscape sizes give THUMB and others POSTER: 1280x720 has ratio 1.78, so THUMB; 600x900 has
     * ratio 0.67 and a square has 1.0, so both give POSTER; a missing size also gives THUMB.
     */
    val type: String
        get() {
            if (size == null || size.ratio > 1.0) {
                return THUMB
            } else {
                return POSTER
            }
        }

    /**
     * Case-insensitive match on any tag; false when tagList is null.
     */
    val hasTagSeason: Boolean get() = tagList?.find { myTag -> myTag.contentEquals("SEASON", ignoreCase = true) } != null

    companion object {
        const val THUMB = "THUMB"
        const val POSTER = "POSTER"
        val EMPTY = Image(null, null)
    }

    enum class RatioType {
        THUMB,
        POSTER,
        THUMB_HIGHLIGHT,
        CAROUSEL_HIGHLIGHT,
        THUMB_SIMPLE,
        SIMPLE_LARGE,
        SECTION_NAV_CAROUSEL,
        BANNER,
        BANNERAPP,
        CAST_POSTER_BIG_CONTROL,
        CAST_POSTER_LOCK_SCREEN,
        CAST_MEDIA_ROUTER_DIALOG,
        CAST_NOTIFICATION,
        CAST_POSTER,
        CAST_THUMB,
        NEXT_EPISODE,
        PLAYER_AUDIO_ONLY,
        PLAYER_DESCRIPTION_THUMB,
        PLAYER_DESCRIPTION_POSTER,
        NEXT_EPISODE_THUMB,
        NEXT_EPISODE_POSTER,
        CONTENT_PAGE_RELATED_THUMB,
        EPG_BACKGROUND,
        EPG_CHANNEL_ITEM;

        val isHighLight: Boolean get() = this.name.contains("HIGHLIGHT")
        val isSimpleLarge: Boolean get() = this.name.contains("SIMPLE_LARGE")
        val isSectionNav: Boolean get() = this.name.contains("SECTION_NAV_CAROUSEL")
    }
}
