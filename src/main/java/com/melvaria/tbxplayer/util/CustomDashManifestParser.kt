/*
 * Replaces the DASH parser's handling of one ContentProtection element, returning its scheme type
 * and DRM scheme data. The schemeIdUri attribute gives the scheme type or a Widevine or PlayReady
 * UUID. Child elements up to the closing tag can then supply init data from a cenc:pssh box or a
 * PlayReady pro object.
 */
package com.melvaria.tbxplayer.util

import android.util.Base64
import android.util.Log
import android.util.Pair

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.DrmInitData
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser
import com.google.android.exoplayer2.util.XmlPullParserUtil

import java.io.IOException
import java.util.Locale
import java.util.UUID

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Parses a DASH media presentation description (mpd), reading the DRM scheme data
 * of its ContentProtection elements.
 */
class CustomDashManifestParser : DashManifestParser(){

    @Throws(XmlPullParserException::class, IOException::class)
    public override fun parseContentProtection(xpp: XmlPullParser): Pair<String, DrmInitData.SchemeData> {
        var schemeType: String? = null
        var uuid: UUID? = null
        var data: ByteArray? = null
        val schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri")
        if (schemeIdUri != null) {
            // Lowercased with Locale.US, so URNs match in any letter case regardless of the device
            // locale.
            when (schemeIdUri.lowercase(Locale.US)) {
                "urn:mpeg:dash:mp4protection:2011" -> schemeType = xpp.getAttributeValue(null, "value")
                "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed" -> {
                    uuid = C.WIDEVINE_UUID
                }
                "urn:uuid:9a04f079-9840-4286-ab92-e65be0885f95" -> {
                    uuid = C.PLAYREADY_UUID
                }
            }
        }
        // Each pass reads one event, and the loop ends with the parser on the ContentProtection
        // end tag.
        do {
            xpp.next()
            when{
                XmlPullParserUtil.isStartTag(xpp, "widevine:license") -> {
                    val robustnessLevel = xpp.getAttributeValue(null, "robustness_level")
                    // The robustness level is checked but not used
                    robustnessLevel?.startsWith("HW")
                }
                // Once data is set, later pssh or pro elements are skipped, so the first usable
                // one wins.
                data == null -> {
                    when {
                        XmlPullParserUtil.isStartTag(xpp, "cenc:pssh") && xpp.next() == XmlPullParser.TEXT -> {
                            data = Base64.decode(xpp.text, Base64.DEFAULT)
                            // The UUID inside the box overrides one taken from schemeIdUri. A box
                            // it cannot parse is discarded and data is reset, so a later element
                            // can still supply init data.
                            uuid = PsshAtomUtil.parseUuid(data)
                            if (uuid == null) {
                                Log.w("MpdCustomParser", "Skipping malformed cenc:pssh data")
                                data = null
                            }
                        }
                        // Reached only when schemeIdUri chose PlayReady, because the identity
                        // check matches just the constant assigned there; the pro payload is then
                        // wrapped into a pssh box.
                        uuid === C.PLAYREADY_UUID
                                && XmlPullParserUtil.isStartTag(xpp, "mspr:pro")
                                && xpp.next() == XmlPullParser.TEXT -> {
                            data = PsshAtomUtil.buildPsshAtom(C.PLAYREADY_UUID, Base64.decode(xpp.text, Base64.DEFAULT))
                        }
                    }
                }
            }
        } while (!XmlPullParserUtil.isEndTag(xpp, "ContentProtection"))
        // With no UUID the scheme data is null, and only the scheme type, which the mp4protection
        // scheme sets, is returned.
        return Pair.create<String, DrmInitData.SchemeData>(
            schemeType,
            if (uuid == null) null else DrmInitData.SchemeData(uuid, "video/mp4", data)
        )
    }

    companion object
}
