/*
 * Downloads an image from an optional URL and, if it decodes, stores the bitmap in the supplied
 * media metadata builder under two keys.
 */
package app.media

import android.support.v4.media.MediaMetadataCompat
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AlbumArtSetter(
    private val url: String?,
    private val builder: MediaMetadataCompat.Builder
) {
    suspend fun setAlbumArt() {
        // A null or blank URL leaves the builder untouched.
        if (url.isNullOrBlank()) return

        // Parsed before switching dispatchers, so a malformed URL is not swallowed below
        val imageUrl = URL(url)
        val bitmap = withContext(Dispatchers.IO) {
            try {
                imageUrl.openStream().use { BitmapFactoryInstrumentation.decodeStream(it) }
            } catch (e: IOException) {
                // A read failure yields no bitmap, so the builder is left unchanged.
                null
            }
        }

        bitmap?.let {
            // The same bitmap is stored under this custom key and the standard album-art key.
            builder.putBitmap("largeIcon", it)
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, it)
        }
    }
}
