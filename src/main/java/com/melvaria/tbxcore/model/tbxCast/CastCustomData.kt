/*
 * Models a JSON payload whose properties map to JSON keys through Gson SerializedName annotations,
 * and converts between that JSON and the object. parseJson builds an instance from a string, and
 * getJsonObject turns it back into an org.json JSONObject. The other helpers work out whether the
 * stream is live and give integer forms of the duration and seek start, which default to zero when
 * absent.
 */
package com.melvaria.tbxcore.model.tbxCast

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.melvaria.tbxcore.model.Ad
import com.melvaria.tbxcore.model.Broadcast
import com.melvaria.tbxcore.model.ImageSet
import com.melvaria.tbxcore.model.TbxNetParams
import com.melvaria.tbxcore.model.Watermark
import org.json.JSONObject

data class CastCustomData(
    @SerializedName("licenseUrl") var licenseUrl: String?,
    @SerializedName("provider") var provider: String?,
    @SerializedName("urlBase") var urlBase: String?,
    @SerializedName("eventData") var castEventData: CastEventData?,
    @SerializedName("nextEpisode") var nextEpisode: NextEpisode?,
    @SerializedName("currentTime") var currentTime: Double?,
    @SerializedName("channel") var channel: String?,
    @SerializedName("network") var network: String?,
    @SerializedName("contentId") var contentId: String?,
    @SerializedName("startSeekableRange") var startSeekableRange: Double?,
    @SerializedName("duration") var duration: String?,
    @SerializedName("imageSet") var imageSet: ImageSet?,
    @SerializedName("liveProgressBar") var shouldShowLiveProgressBar: Boolean?,
    @SerializedName("streamType") var streamType: String?,
    @SerializedName("ads") var ads: List<Ad>?,
    @SerializedName("watermark") var watermark: Watermark?,
    @SerializedName("hasCatchup") var hasCatchup: Boolean?,
    @SerializedName("broadcastList") var broadcastList: MutableList<Broadcast>?,
    @SerializedName("netParams") var netParams : TbxNetParams?,
    @SerializedName("free") var isFree : Boolean?,
    @SerializedName("title") var title : String?
) {

    companion object {
        /**
         * Gson fills properties by their SerializedName keys, so any key missing from the JSON
         * leaves its nullable property null.
         */
        fun parseJson(json: String): CastCustomData {
            return Gson().fromJson(json, CastCustomData::class.java)
        }
    }

    fun getJsonObject(): JSONObject  {
        // Goes through a Gson string so the JSONObject keys use the serialized names, e.g.
        // castEventData appears as "eventData".
        return JSONObject(Gson().toJson(this))
    }

    fun isLive(): Boolean {
        // Either condition is enough, and a null progress-bar flag counts as false.
        return streamType == "LIVE" || shouldShowLiveProgressBar == true
    }

    val durationInt: Int get() {
        // Duration is a string such as "125.7", parsed as a double and truncated to 125; a
        // non-numeric string throws NumberFormatException.
        return duration?.toDouble()?.toInt() ?: 0
    }

    /**
     * Truncates toward zero, e.g. 30.9 gives 30.
     */
    fun getStartSeekableRangeInt(): Int = startSeekableRange?.toInt() ?: 0

}
