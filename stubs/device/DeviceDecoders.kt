// Stand-in for the device's video and audio decoders: registers H.264 and AAC decoders with
// Robolectric's MediaCodec shadows, so ExoPlayer can select the tracks and play them.
package stubs.device

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.util.MimeTypes
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object DeviceDecoders {
    private const val BUFFER_SIZE = 512 * 1024

    fun register() {
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
        add("stub.decoder.avc", MimeTypes.VIDEO_H264, CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)
        add("stub.decoder.aac", MimeTypes.AUDIO_AAC, CodecProfileLevel.AACObjectLC, 0)
        MediaCodecUtil.clearDecoderInfoCache()
    }

    private fun add(name: String, mimeType: String, profile: Int, level: Int) {
        val format = MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, mimeType)
            if (MimeTypes.isVideo(mimeType)) {
                setInteger(MediaFormat.KEY_WIDTH, 1920)
                setInteger(MediaFormat.KEY_HEIGHT, 1080)
            }
        }
        val capabilities = CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format)
            .setProfileLevels(arrayOf(CodecProfileLevel().also { it.profile = profile; it.level = level }))
            .apply { if (MimeTypes.isVideo(mimeType)) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) }
            .build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities).build())
        // Each access unit comes out as one output buffer of the same size: frames for the surface,
        // samples for the audio sink.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output ->
            output.put(input)
        })
    }
}
