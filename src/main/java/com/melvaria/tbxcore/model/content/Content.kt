/*
 * Models one catalog item read from JSON with Gson, with each property bound to its JSON key
 * through @SerializedName. Its helper methods answer display and playback questions from the
 * parsed data: which image to show first, and whether the item can be cast. The nested ContentType
 * enum turns the type string into a constant and accepts either the lowercase or the uppercase
 * spelling.
 */
package com.melvaria.tbxcore.model.content

import com.google.gson.annotations.SerializedName
import com.melvaria.tbxcore.extension.firstPosterImageOrNull
import com.melvaria.tbxcore.model.Channel
import com.melvaria.tbxcore.model.Image
import com.melvaria.tbxcore.model.Network
import com.melvaria.tbxcore.model.Serie
import com.melvaria.tbxcore.model.contenturl.Entitlement

/**
 * As a data class, equals, hashCode and copy cover every constructor property. The four var
 * properties (audioOnly, images, entitlementTypeList and genres) can be reassigned after parsing,
 * and copy can replace the others.
 */
data class Content(
    @SerializedName("id") val id: String = "",
    @SerializedName("externalId") val externalId: String,
    @SerializedName("contentType") val contentType: ContentType,
    @SerializedName("title") val title: String,
    @SerializedName("alternativeTitle") val alternativeTitle: String,
    @SerializedName("description") val description: String? = "",
    @SerializedName("seasons") val seasonList: ArrayList<String> = arrayListOf(),
    @SerializedName("season") val season: Int?,
    @SerializedName("episode") val episode: String?,
    @SerializedName("serie") val serie: Serie?,
    @SerializedName("duration") val duration: Float?,
    @SerializedName("release") val release: Float?,
    @SerializedName("free") val isFree: Boolean = false,
    @SerializedName("live") val isLive: Boolean = false,
    @SerializedName("replay") val replay: Boolean?,
    @SerializedName("clip") val clip: Boolean?,
    @SerializedName("hasCatchUp") val hasCatchUp: Boolean?,
    @SerializedName("channelCode") val channelCode: String,
    @SerializedName("channels") val channels: ArrayList<Channel> = arrayListOf(),
    @SerializedName("provider") val provider: String,
    @SerializedName("streamCastConfig") val streamCastConfig: StreamCastConfig?,
    @SerializedName("downloadable") val downloadable: Downloadable?,
    @SerializedName("viewCondition") val viewCondition: String?,
    @SerializedName("tracking") val tracking: Tracking?,
    @SerializedName("ratings") val ratings: ArrayList<String> = arrayListOf(),
    @SerializedName("network") val network: String?,
    @SerializedName("networks") val networkList: ArrayList<Network> = arrayListOf(),
    @SerializedName("audioOnly") var audioOnly: Boolean? = false,
    @SerializedName("urn") val urn: String?,
    @SerializedName("images") var images: ArrayList<Image>?,
    @SerializedName("entitlementTypes") var entitlementTypeList: ArrayList<Entitlement.Type>?,
    @SerializedName("catchUpHours") val catchUpHours: Int,
    @SerializedName("contentLists") val contentLists: ArrayList<String> = arrayListOf(),
    @SerializedName("encodings") val encodings: ArrayList<String> = arrayListOf(),
    @SerializedName("hd") val hd: Boolean,
    @SerializedName("isNew") val isNew: Boolean = false,
    @SerializedName("participants") val participants: Participants?,
    @SerializedName("payPerView") val payPerView: Boolean = false,
    @SerializedName("playbackType") val playbackType: ArrayList<String> = arrayListOf(),
    @SerializedName("ratingLevel") val ratingLevel: Int,
    @SerializedName("sections") val sections: List<String>,
    @SerializedName("shortId") val shortId: String?,
    @SerializedName("tags") val tags: ArrayList<String> = arrayListOf(),
    @SerializedName("category") val category: String,
    @SerializedName("epgId") val epgId: String,
    @SerializedName("genres") var genres: ArrayList<String> = arrayListOf(),
) {

    // Returns null both when images is null and when the list is empty.
    fun getFirstImage() = images?.firstOrNull()

    // Comparing with true collapses the nullable chain to false, so a missing streamCastConfig, a
    // missing device or a null or false chromecast flag all return false.
    fun isCastable(): Boolean {
        return streamCastConfig?.device?.chromecast == true
    }

    // Searches in two passes, and a season-tagged poster wins over list order. For example, with
    // images [A: poster without the season tag, B: poster with the season tag], B is returned. If
    // no poster has the season tag, the result comes from firstPosterImageOrNull. A null images
    // list gives null.
    fun getFirstImageSeasonPosterPriority(): Image? {
        return images?.firstOrNull { it.isPoster() && it.hasTagSeason }
            ?: images?.firstPosterImageOrNull()
    }

    // On each annotated constant, value is the lowercase key and alternate adds the uppercase one,
    // so "movie" and "MOVIE" both parse to MOVIE. A mixed-case spelling such as "Movie" matches
    // neither.
    enum class ContentType {
        @SerializedName(value = "movie", alternate = ["MOVIE"])
        MOVIE,

        @SerializedName(value= "serie", alternate = ["SERIE"])
        SERIE,

        @SerializedName(value= "broadcast", alternate = ["BROADCAST"])
        BROADCAST,

        @SerializedName(value= "episode", alternate = ["EPISODE"])
        EPISODE,

        @SerializedName(value= "article", alternate = ["ARTICLE"])
        ARTICLE,

        @SerializedName(value= "sport", alternate = ["SPORT"])
        SPORT,

        @SerializedName(value= "banner", alternate = ["BANNER"])
        BANNER,

        @SerializedName(value = "other", alternate = ["OTHER"])
        OTHER,

        UNKNOWN;

        /**
         * Six of the nine constants have an is-predicate. BANNER, OTHER and UNKNOWN have none and
         * must be compared directly.
         */
        fun isMovie(): Boolean {
            return this == MOVIE
        }

        fun isSerie(): Boolean {
            return this == SERIE
        }

        fun isBroadcast(): Boolean {
            return this == BROADCAST
        }

        fun isEpisode(): Boolean {
            return this == EPISODE
        }

        fun isArticle(): Boolean {
            return this == ARTICLE
        }

        fun isSport(): Boolean {
            return this == SPORT
        }
    }
}
