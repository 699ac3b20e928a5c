package com.syremex

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.facebook.react.bridge.JavaOnlyMap
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.util.TbxPlayerLib
import com.syremex.helper.TbxCastEventListenerImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.ContentBackend
import stubs.device.DeviceDecoders
import stubs.reactnative.ShadowArguments
import java.io.File

/**
 * The start (README "Start"): plays the React Native host's part and makes the calls JS would make,
 * with the values given as -Dhost.* properties, then prints what happened and writes a screenshot
 * of the screen it ends on. Run by JUnitCore through exec:java; surefire's default names skip it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {

    private fun prop(name: String, default: String): String = System.getProperty("host.$name") ?: default

    private fun flag(name: String, default: Boolean) = prop(name, default.toString()).toBoolean()

    private fun jwt() = prop("jwt", HostHarness.jwt(prop("profile", "profile-1")))

    @Test
    fun run() {
        ContentBackend.start(18080)
        DeviceDecoders.register()
        val host = HostHarness().apply { print = true }
        TbxPlayerLib(host.app).castListener(TbxCastEventListenerImpl).initialize(host.app)
        val foreground = flag("foreground", true)
        if (!foreground) {
            host.reactContext.onHostDestroy()
            host.say("host activity gone: no foreground activity")
        }

        val ended = { host.log.any { it.startsWith("player: ENDED") } }
        val limit = prop("seconds", "30").toLong() * 1000
        when (val call = prop("call", "openSDKPlayerScreen")) {
            "openSDKPlayerScreen" -> {
                host.say("JS calls TbxPlayer.openSDKPlayerScreen")
                val params = JavaOnlyMap.of(
                    "jwt", jwt(), "contentId", prop("contentId", "movie"), "playerId", prop("playerId", "player-1"),
                    "envType", prop("envType", "DEV"), "isCastable", flag("isCastable", false),
                    "isAutoPlay", flag("isAutoPlay", true), "pictureInPicture", flag("pictureInPicture", false))
                host.module.openSDKPlayerScreen(params, prop("versionName", "1.0.0"), prop("language", "en"),
                    prop("colorPlayer", "#E91E63"), host.callback("handleOnError"))
                host.pump(limit) {
                    val opened = host.log.any { it.startsWith("screen opened") }
                    ended() || (opened && host.playerActivity == null) || !foreground
                }
            }
            "view" -> {
                val tag = 11
                host.say("JS renders <TBXPlayerManager> (tag $tag)")
                val view = host.createView(tag, JavaOnlyMap.of(
                    "jwtToken", jwt(), "contentId", prop("contentId", "movie"), "playerId", prop("playerId", "player-1"),
                    "envType", prop("envType", "DEV"), "isCastable", flag("isCastable", false),
                    "isAutoPlay", flag("isAutoPlay", true), "isTablet", flag("isTablet", false),
                    "pictureInPicture", flag("pictureInPicture", false), "versionName", prop("versionName", "1.0.0"),
                    "colorPlayer", prop("colorPlayer", "#E91E63"), "startTime", prop("startTime", ""),
                    "endTime", prop("endTime", ""), "width", prop("width", "320").toDouble(),
                    "height", prop("height", "180").toDouble()))
                prop("commands", "create").split(",").forEach { command ->
                    val parts = command.trim().split(":")
                    when (parts[0]) {
                        "create" -> host.command(view, "create", tag.toDouble())
                        "change" -> host.command(view, "change", parts[1], parts.getOrElse(2) { "" }, parts.getOrElse(3) { "" })
                        "rotate" -> {
                            val old = host.hostActivity.resources.configuration
                            host.configurationChanged(Configuration(old).apply {
                                screenWidthDp = old.screenHeightDp
                                screenHeightDp = old.screenWidthDp
                            })
                        }
                        "key" -> host.mediaButton(parts[1].uppercase())
                        "radio" -> {
                            host.say("user taps the audio-only button")
                            view.findViewById<View>(R.id.onlyAudioBtn).performClick()
                        }
                        "background" -> host.background()
                        else -> host.command(view, parts[0])
                    }
                    host.pump(prop("wait", "3").toLong() * 1000)
                }
                host.pump(limit) { ended() || host.player == null }
            }
            else -> host.say("unknown host.call $call (openSDKPlayerScreen or view)")
        }
        host.pump(1500)

        val screen = host.topActivity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File(prop("screenshot", "target/host-example.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        host.say("JS saw ${host.jsEvents.size} events and ${host.callbacks.size} callbacks; " +
            "backend saw ${ContentBackend.requests.size} requests and ${ContentBackend.events.size} tracking events")
        host.say("screenshot of ${host.topActivity.javaClass.simpleName}: $file")
        ContentBackend.stop()
    }
}
