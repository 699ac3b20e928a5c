/*
 * Reads -Dhost.* properties to pick one of three entry points (the module call, the React view or
 * the embedded fragment) and drives it through a HostHarness. Commands from a comma-separated list
 * run one at a time, with a pump after each. The waits end on a playback ENDED, the screen closing
 * or the time limit. Afterwards it draws the top activity, plus any dialog over it, into a bitmap
 * and writes it as a PNG. It then reports the counts of JS events, callbacks and backend traffic.
 */
package com.syremex

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.facebook.react.bridge.JavaOnlyMap
import com.google.android.exoplayer2.Player
import com.melvaria.tbxplayer.R
import com.melvaria.tbxplayer.util.TbxPlayerLib
import com.melvaria.tbxplayer.view.ui.TbxEmbeddedPlayerFragment
import com.syremex.helper.TbxCastEventListenerImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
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

    /**
     * Names get the "host." prefix, so prop("seconds", ...) reads -Dhost.seconds and falls back to
     * the default when it is unset.
     */
    private fun prop(name: String, default: String): String = System.getProperty("host.$name") ?: default

    /**
     * toBoolean is true only for "true" in any case, so a value such as "yes" reads as false.
     */
    private fun flag(name: String, default: Boolean) = prop(name, default.toString()).toBoolean()

    /**
     * An explicit -Dhost.jwt wins; otherwise a token is built for -Dhost.profile, which defaults
     * to "profile-1".
     */
    private fun jwt() = prop("jwt", HostHarness.jwt(prop("profile", "profile-1")))

    /**
     * Used as the view's react tag and sent again as a Double with the "create" command.
     */
    private val VIEW_TAG = 11

    @Test
    fun run() {
        ContentBackend.start(18080)
        DeviceDecoders.register()
        val host = HostHarness().apply { print = true }
        TbxPlayerLib(host.app).castListener(TbxCastEventListenerImpl).initialize(host.app)
        val foreground = flag("foreground", true)
        // With foreground false, the React context drops its host activity, and every wait below
        // ends at once because each of its conditions includes !foreground.
        if (!foreground) {
            host.reactContext.onHostDestroy()
            host.say("host activity gone: no foreground activity")
        }

        // Played to the end: an ENDED after the last command.
        var lastCommand = 0
        // Only log lines after lastCommand count, so an ENDED logged before the last command does
        // not end the wait.
        val ended = { host.log.drop(lastCommand).any { it.startsWith("player: ENDED") } }
        // For example, the default "30" gives 30_000 ms for each wait that uses limit.
        val limit = prop("seconds", "30").toLong() * 1000
        val viewOnly = listOf("create", "change", "pause", "play", "playerback", "stop", "playafterstop")
        // Each item is name[:arg[:arg]]. For example, "tap:language:2" taps the second shown
        // "language" view, and "change:movie" passes empty strings for the missing arguments.
        // Blank items, such as those left by a trailing comma, are dropped.
        fun commands(defaults: String, view: FrameLayout?) = prop("commands", defaults).split(",").filter { it.isNotBlank() }.forEach { command ->
            val parts = command.trim().split(":")
            when {
                // In the openSDKPlayerScreen flow, view is null, so these commands are only
                // logged.
                parts[0] in viewOnly && view == null -> host.say("${parts[0]} is a command of the view only")
                parts[0] == "create" -> host.command(view!!, "create", VIEW_TAG.toDouble())
                // "change" needs a content id after the first colon; the later two parts default
                // to "".
                parts[0] == "change" -> host.command(view!!, "change", parts[1], parts.getOrElse(2) { "" }, parts.getOrElse(3) { "" })
                parts[0] in viewOnly -> host.command(view!!, parts[0])
                // Swaps width and height in dp, so 320x640 becomes 640x320, and broadcasts it as
                // the host would on a rotation.
                parts[0] == "rotate" -> {
                    val old = host.hostActivity.resources.configuration
                    host.configurationChanged(Configuration(old).apply {
                        screenWidthDp = old.screenHeightDp
                        screenHeightDp = old.screenWidthDp
                    })
                }
                // The argument is upper-cased and prefixed with KEYCODE_ by the harness, so
                // "key:media_play" becomes KEYCODE_MEDIA_PLAY.
                parts[0] == "key" -> host.mediaButton(parts[1].uppercase())
                parts[0] == "radio" -> host.tap("onlyAudioBtn")
                // The index defaults to 1, the first shown match.
                parts[0] == "tap" -> host.tap(parts[1], parts.getOrElse(2) { "1" }.toInt())
                parts[0] == "pip-exit" -> host.pictureInPictureExit()
                parts[0] == "background" -> host.background()
                else -> host.say("unknown command $command")
            }
            // Every command, even an unknown one, is followed by a pump of -Dhost.wait seconds (3
            // by default). That pump has no done condition, so it always runs for the full time.
            host.pump(prop("wait", "3").toLong() * 1000)
            lastCommand = host.log.size
        }
        when (val call = prop("call", "openSDKPlayerScreen")) {
            "openSDKPlayerScreen" -> {
                host.say("JS calls TbxPlayer.openSDKPlayerScreen")
                val params = JavaOnlyMap.of(
                    "jwt", jwt(), "contentId", prop("contentId", "movie"), "playerId", prop("playerId", "player-1"),
                    "envType", prop("envType", "DEV"), "isCastable", flag("isCastable", false),
                    "isAutoPlay", flag("isAutoPlay", true), "pictureInPicture", flag("pictureInPicture", false))
                host.module.openSDKPlayerScreen(params, prop("versionName", "1.0.0"), prop("language", "en"),
                    prop("colorPlayer", "#E91E63"), host.callback("handleOnError"))
                // Needs the screen to have opened once, so the time before the player screen
                // starts does not count as closed.
                val closed = { host.log.any { it.startsWith("screen opened") } && host.playerActivity == null }
                // The user acts once the screen shows its content ready.
                host.pump(limit) { host.player?.playbackState == Player.STATE_READY || closed() || !foreground }
                // Runs only while the player screen is open, with no default commands; view is
                // null, so only commands that don't need the view act.
                if (host.playerActivity != null) commands("", null)
                host.pump(limit) { ended() || closed() || !foreground }
            }
            "view" -> {
                host.say("JS renders <TBXPlayerManager> (tag $VIEW_TAG)")
                val view = host.createView(VIEW_TAG, JavaOnlyMap.of(
                    "jwtToken", jwt(), "contentId", prop("contentId", "movie"), "playerId", prop("playerId", "player-1"),
                    "envType", prop("envType", "DEV"), "isCastable", flag("isCastable", false),
                    "isAutoPlay", flag("isAutoPlay", true), "isTablet", flag("isTablet", false),
                    "pictureInPicture", flag("pictureInPicture", false), "versionName", prop("versionName", "1.0.0"),
                    "colorPlayer", prop("colorPlayer", "#E91E63"), "startTime", prop("startTime", ""),
                    "endTime", prop("endTime", ""), "width", prop("width", "320").toDouble(),
                    "height", prop("height", "180").toDouble()))
                commands("create", view)
                // Also stops once the harness sees no player.
                host.pump(limit) { ended() || host.player == null }
            }
            "embedded" -> {
                host.say("host shows TbxEmbeddedPlayerFragment.newInstance(html)")
                // The default HTML points an iframe at the backend's promo path.
                val fragment = TbxEmbeddedPlayerFragment.newInstance(
                    prop("html", "<iframe width=\"640\" height=\"360\" src=\"${ContentBackend.baseUrl}promo\"></iframe>"))
                // commitNow runs the transaction at once, so the fragment's view exists before the
                // pump.
                host.hostActivity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
                host.pump(500)
                val webView = fragment.requireView().findViewById<WebView>(R.id.article_content)
                // Reports the data last handed to loadDataWithBaseURL, as recorded by
                // Robolectric's WebView shadow.
                host.say("web player loads: ${shadowOf(webView).lastLoadDataWithBaseURL?.data}")
            }
            else -> host.say("unknown host.call $call (openSDKPlayerScreen, view or embedded)")
        }
        // A last pump lets pending frames and system work settle before the screen is drawn.
        host.pump(1500)

        // The screen on top, and a dialog open over it, as the device shows them.
        val screen = host.topActivity.window.decorView
        // The bitmap takes the decor view's current laid-out size.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        screen.draw(canvas)
        // A dialog has its own window outside the activity's decor view, so it is drawn
        // separately. When FLAG_DIM_BEHIND is set, the screen is darkened first, so a dimAmount of
        // 0.6 gives alpha 153.
        host.topDialog?.window?.let { dialog ->
            if (dialog.attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
                canvas.drawColor(Color.argb((dialog.attributes.dimAmount * 255).toInt(), 0, 0, 0))
            // Centres the dialog's window on the bitmap before drawing it.
            canvas.translate((bitmap.width - dialog.decorView.width) / 2f, (bitmap.height - dialog.decorView.height) / 2f)
            dialog.decorView.draw(canvas)
        }
        // The default path is relative and resolved against the working directory.
        val file = File(prop("screenshot", "target/host-example.png")).absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The backend counts are read here, before the backend is stopped below.
        host.say("JS saw ${host.jsEvents.size} events and ${host.callbacks.size} callbacks; " +
            "backend saw ${ContentBackend.requests.size} requests and ${ContentBackend.events.size} tracking events")
        host.say("screenshot of ${host.topActivity.javaClass.simpleName}: $file")
        ContentBackend.stop()
    }
}
