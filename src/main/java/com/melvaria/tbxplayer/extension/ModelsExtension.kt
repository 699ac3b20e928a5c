package com.melvaria.tbxplayer.extension

import android.net.Uri
import com.google.android.gms.common.images.WebImage
import com.melvaria.tbxcore.model.Image
import com.melvaria.tbxcore.model.ImageSet
import com.melvaria.tbxcore.model.content.Content

/**
 * Extension to get formatted episode string
 */
internal fun Content.formattedEpisodeStringOrNull(): String? {
    // Without a season the content is treated as a non-episode and no string is built, even if
    // episode is set.
    return if (season == null) {
        null
    } else {
        "S$season E$episode - $title"
    }
}

/**
 * Extension to get thumbnail and poster image from a list.
 * Note that if one of them or both are not found, then an empty [Image.EMPTY] value will be set
 * into the missing images.
 */
internal fun ArrayList<Image>.getImagesSet(): ImageSet {
    // The first matching image wins; a missing thumb or poster becomes Image.EMPTY rather than
    // null.
    val thumb = firstOrNull { it.isThumb() } ?: Image.EMPTY
    val poster = firstOrNull { it.isPoster() } ?: Image.EMPTY
    return ImageSet(thumb, poster)
}

fun Content.titleMovieOrSeries(): String? {
    // Episodes get a full series label (a null serie prints "null"); anything without a season
    // returns the bare title.
    return if (season != null) {
        "${serie?.title} - Temporada $season - Episodio $episode ($title)"
    } else { title }
}

fun Image.toWebImage(): WebImage {
    // Empty images map to Uri.EMPTY instead of parsing their url.
    return if (isEmpty) {
        WebImage(Uri.EMPTY)
    } else {
        WebImage(Uri.parse(url))
    }
}
