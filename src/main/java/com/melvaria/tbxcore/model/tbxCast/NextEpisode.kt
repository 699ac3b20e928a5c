/*
 * Places the playing content within a series so the next episode can be found: series id, season
 * list, current season and episode.
 */
package com.melvaria.tbxcore.model.tbxCast

import com.google.gson.annotations.SerializedName

data class NextEpisode(
    @SerializedName("serieId") val serieId: String,
    @SerializedName("seasons") val seasonList: ArrayList<String>,
    @SerializedName("season") val season: Int?,
    @SerializedName("episode") val episode: String?,
    @SerializedName("currentContentId") val currentContentId: String
)
