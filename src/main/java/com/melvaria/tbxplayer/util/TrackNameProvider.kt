/*
 * Turns a track's language code into a display name for the player UI, falling back to a localized
 * unknown label for ExoPlayer formats.
 */
package com.melvaria.tbxplayer.util

import android.content.res.Resources
import android.os.Build
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.util.Util
import com.melvaria.tbxplayer.R
import java.util.Locale

class TrackNameProvider(val resources: Resources) : com.google.android.exoplayer2.ui.TrackNameProvider {

    override fun getTrackName(format: Format): String {
        // A null, blank or "und" language gives the unknown label, and so does a code whose
        // display name comes out empty.
        var trackName =
            if ((format.language == null)||(format.language!!.isBlank()) || (format.language == "und")) "" else getLanguageName( format.language!! )
        if (trackName.isEmpty()) {
            trackName = resources.getString(R.string.exo_track_unknown)
        }
        return trackName
    }

    /**
     * Unlike the Format overload, this returns an empty string instead of the unknown label.
     */
    fun getTrackName(languageCode: String?): String {
        return getLanguageName( languageCode )
    }

    private fun getLanguageName( languageCode: String? ): String {
        var trackName = ""
        if ( ( languageCode != null && !languageCode.isBlank() ) && languageCode != "und" ) {
            // forLanguageTag parses full tags such as pt-BR, while the older constructor treats
            // the whole string as a language. displayName is given in the default locale, so "en"
            // becomes English on an English device.
            val displayLanguage = if ( Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
                Locale.forLanguageTag( languageCode )
            else
                Locale( languageCode )

            trackName = displayLanguage.displayName
        }
        return trackName
    }
}
