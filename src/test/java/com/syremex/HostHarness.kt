package com.syremex

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.media.MediaBrowserServiceCompat
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.util.Util
import com.melvaria.tbxplayer.model.TbxPlayerParams
import com.melvaria.tbxplayer.service.TbxBasePlayerService
import com.melvaria.tbxplayer.service.TbxPlayerService
import com.melvaria.tbxplayer.util.TbxPlayerMediaSessionManager
import com.melvaria.tbxplayer.view.ui.PlayerServiceConnection
import com.squareup.picasso.PicassoProvider
import com.syremex.view.ui.PlayerActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.util.ReflectionHelpers
import stubs.backend.ContentBackend
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The React Native host around the module, for the start and the tests: its JS side is this class
 * (events sent through RCTDeviceEventEmitter and callbacks are recorded), with a resumed host
 * activity. It also does the Android system's part that Robolectric leaves to the caller: opens the
 * app's activities that are started, creates TbxPlayerService and binds it, delivers its start
 * commands, destroys it once it is stopped and no screen is bound to it, puts a screen that enters
 * picture-in-picture in that mode, hands activity results back, and runs the main looper in real time.
 * Run under @Config(shadows = [ShadowArguments::class], instrumentedPackages = ["com.facebook.react.bridge"]).
 */
class HostHarness {

    class JsEvent(val name: String, val data: Any?)

    val app: Application = RuntimeEnvironment.getApplication()

    /** Everything that happened, in order; printed as it happens when [print] is set. */
    val log: MutableList<String> = CopyOnWriteArrayList()
    var print = false
    /**
     * Copy-on-write lists let a wait condition iterate over a snapshot while new entries are
     * appended.
     */
    val jsEvents: MutableList<JsEvent> = CopyOnWriteArrayList()
    val callbacks: MutableList<List<Any?>> = CopyOnWriteArrayList()

    val reactContext = object : ReactApplicationContext(app) {
        // JS runs (it is this class): like React Native, a resumed host calls new lifecycle
        // listeners at once, on the UI queue (the main thread).
        override fun hasActiveReactInstance() = true

        override fun runOnUiQueueThread(runnable: Runnable) {
            Handler(Looper.getMainLooper()).post(runnable)
        }

        // Every JS module is a proxy. Only `emit` is recorded, with args[0] as the event name and
        // args[1] as the payload; every other method does nothing and returns null.
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
                if (method.name == "emit") {
                    jsEvents.add(JsEvent(args[0] as String, args[1]))
                    say("event to JS: ${args[0]} ${args[1]}")
                }
                null
            })
    }

    private val reactPackage = TbxPlayerPackage()
    /**
     * `single` fails if the package makes more or fewer than one module or one view manager.
     */
    val module = reactPackage.createNativeModules(reactContext).single() as TbxPlayerModule
    val viewManager = reactPackage.createViewManagers(reactContext).single() as PlayerComponentManager
    /**
     * `setup()` takes the activity through create, start and resume, and makes it visible.
     */
    val hostActivity: AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    var service: TbxPlayerService? = null
        private set
    private var serviceController: ServiceController<TbxPlayerService>? = null
    /**
     * The start id passed to onStartCommand: 1 for the first delivered command, then one more each
     * time.
     */
    private var startId = 0

    /**
     * Set by any stopService and cleared by the next start command delivered. The service is
     * destroyed only when this is set and nothing binds it.
     */
    private var serviceStopped = false

    /** A screen the system opened over [caller]; when that is the host's activity, its result goes to React Native under [requestCode]. */
    private class Screen(val controller: ActivityController<out Activity>, val caller: Activity, val requestCode: Int) {
        val activity: Activity get() = controller.get()
    }
    private val screens: MutableList<Screen> = CopyOnWriteArrayList()
    /**
     * Screens already told they are in picture-in-picture. `add` returns false for one already
     * here, so each is told only once per entry.
     */
    private val inPictureInPicture = mutableSetOf<Activity>()

    /**
     * Counts of ContentBackend requests and events already logged; `report` logs only those past
     * these counts.
     */
    private var requestsSeen = 0
    private var eventsSeen = 0
    /**
     * The last state, notification and session texts logged, so that only changes are logged.
     */
    private var playerState = ""
    private var watched: Player? = null
    private val notificationsSeen = mutableSetOf<String>()
    private var sessionSeen = ""

    // Robolectric's media controllers do not see a session's metadata: it is read from the service's session manager.
    private val sessionManagerField = TbxBasePlayerService::class.java.getDeclaredField("mediaSessionManager").apply { isAccessible = true }
    private val metaDataField = TbxPlayerMediaSessionManager::class.java.getDeclaredField("metaData").apply { isAccessible = true }

    // Android runs the start commands a screen sends as it starts before the service connection it asked for.
    private val startCommands = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentStarted(fm: FragmentManager, f: Fragment) = system()
    }

    init {
        // The display's vsync ticks with the clock, one frame per 15 ms, as on a device (Robolectric's
        // default runs each frame at once, so a view that asks for a frame on every frame never idles).
        ShadowChoreographer.setPaused(true)
        // Android installs the content providers of the app's merged manifest before anything runs.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The device supports picture-in-picture.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // `true` makes the callbacks recursive, so nested fragments also trigger the system's part
        // when they start.
        hostActivity.supportFragmentManager.registerFragmentLifecycleCallbacks(startCommands, true)
        // The host is resumed before the module is used, so lifecycle listeners added later are
        // called at once.
        reactContext.onHostResume(hostActivity)
        // The service exists before anything binds to it, so that bindService connects to this
        // instance's binder.
        createService()
    }

    /** The player service's ExoPlayer, once it exists. */
    val player: Player? get() = service?.mTbxPlayer?.player

    /** The module's full-screen player, while it lives. */
    val playerActivity: PlayerActivity? get() = screens.map { it.activity }.filterIsInstance<PlayerActivity>().lastOrNull()

    /** The screen on top: the last one opened that lives, else the host's. */
    val topActivity: Activity get() = screens.lastOrNull()?.activity ?: hostActivity

    /** The dialog shown over the screen on top, if any. */
    val topDialog: Dialog? get() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.context.activity() === topActivity }

    fun say(line: String) {
        log.add(line)
        if (print) println(line)
    }

    /** A JS callback that records the values it is called with. */
    fun callback(name: String) = Callback { args ->
        callbacks.add(args.toList())
        say("JS callback $name: ${args.toList()}")
    }

    /** A TBXPlayerManager view as React Native makes it: id = reactTag, props set, in the host's root view. */
    fun createView(reactTag: Int, props: JavaOnlyMap): FrameLayout {
        val view = viewManager.createView(reactTag, ThemedReactContext(reactContext, hostActivity),
            ReactStylesDiffMap(props), null, null)
        // Attaching to the content view lets the view lay out and makes `isShown` true.
        hostActivity.findViewById<ViewGroup>(android.R.id.content).addView(view)
        return view
    }

    /** A view manager command as JS dispatches it: by its number from getCommandsMap. */
    fun command(view: FrameLayout, name: String, vararg args: Any?) {
        say("command to view: $name ${args.toList()}")
        // The map holds each command's number. An unknown name yields the string "null" here.
        viewManager.receiveCommand(view, viewManager.commandsMap!![name].toString(), JavaOnlyArray.of(*args))
    }

    /** What the host activity's onConfigurationChanged broadcasts. */
    fun configurationChanged(newConfig: Configuration) {
        say("host broadcasts onConfigurationChanged ${newConfig.screenWidthDp}x${newConfig.screenHeightDp} dp")
        hostActivity.sendBroadcast(Intent("onConfigurationChanged").putExtra("newConfig", newConfig))
    }

    /**
     * A media button press, [key] as KeyEvent names it less "KEYCODE_": its key down, then its key
     * up. Android hands each implicit broadcast only to the receivers registered for it.
     */
    fun mediaButton(key: String) {
        say("media button: $key")
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
            val intent = Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, KeyEvent.keyCodeFromString("KEYCODE_$key")))
            // Only receivers registered at run time are listed. Each is called directly and
            // synchronously, the key down before the key up.
            shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction(intent.action) }
                .forEach { it.broadcastReceiver.onReceive(app, intent) }
        }
    }

    /** The user leaves the app: the screen on top pauses and stops, and React Native tells its listeners. */
    fun background() {
        say("host app goes to the background")
        // Only the screen on top is paused and stopped. React Native's listeners hear of it first.
        reactContext.onHostPause()
        ShadowInstrumentation.getInstrumentation().run {
            callActivityOnPause(topActivity)
            callActivityOnStop(topActivity)
        }
    }

    /**
     * The user taps the [n]-th shown view with the id named [idName], in the dialog on top or else
     * the screen on top: the tap lands on that view or the nearest clickable one around it.
     */
    fun tap(idName: String, n: Int = 1) {
        // `n` counts from 1. A value of 0 or less, or one past the shown views, taps nothing and
        // is only logged.
        var target: View? = shown(idName).getOrNull(n - 1)
        if (target == null) return say("nothing to tap: $idName" + if (n > 1) " $n" else "")
        say("user taps $idName" + if (n > 1) " $n" else "")
        // Walks up to the nearest clickable ancestor. If none is clickable, the outermost view
        // reached gets the click.
        while (!target!!.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
    }

    /** The shown views with the id named [idName], in the dialog on top or else the screen on top, in layout order. */
    fun shown(idName: String): List<View> {
        // `getIdentifier` returns 0 for an unknown name. The `id != 0` test then keeps anything
        // from matching.
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        val found = mutableListOf<View>()
        fun collect(view: View) {
            // `isShown` needs the view and every ancestor to be visible and attached.
            if (view.id == id && id != 0 && view.isShown) found.add(view)
            if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        // While a dialog is shown, only the dialog is searched, never the screen under it.
        collect(topDialog?.window?.decorView ?: topActivity.window.decorView)
        return found
    }

    /** The user takes the screen in picture-in-picture back to full size. */
    fun pictureInPictureExit() {
        if (inPictureInPicture.isEmpty()) say("no screen in picture-in-picture")
        inPictureInPicture.toList().forEach { activity ->
            ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false)
            inPictureInPicture.remove(activity)
            say("screen leaves picture-in-picture: ${activity.javaClass.simpleName}")
            activity.onPictureInPictureModeChanged(false, activity.resources.configuration)
        }
    }

    /** Runs the main looper and the system's part in small real-time steps, until [done] or [millis] pass. */
    fun pump(millis: Long, done: () -> Boolean = { false }) {
        // The loop always runs at least once, even for 0 ms. Each step advances the looper clock
        // 20 ms and sleeps 20 ms, so the clock keeps up with real time; pump(1000) makes at most
        // about 50 steps.
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
            system()
            report()
            // `done` is checked only after a step, so a condition already true still costs one
            // step.
            if (done()) return
            Thread.sleep(STEP)
        } while (System.currentTimeMillis() < end)
    }

    private fun createService() {
        // Only `create()` is called here: start commands reach the service through `system()`, as
        // Android delivers them.
        serviceController = Robolectric.buildService(TbxPlayerService::class.java).create()
        service = serviceController!!.get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TbxPlayerService::class.java),
            service!!.onBind(Intent(app, TbxPlayerService::class.java)))
    }

    private fun system() {
        // A screen that finished is destroyed first, so that the stop it sends counts before any screen opens next.
        screens.filter { it.activity.isFinishing }.forEach { screen ->
            screen.controller.pause().stop().destroy()
            screens.remove(screen)
            inPictureInPicture.remove(screen.activity)
            val result = shadowOf(screen.activity)
            say("screen closed: ${screen.activity.javaClass.simpleName}, result ${result.resultCode} ${result.resultIntent?.getStringExtra("error") ?: ""}")
            // Only a screen opened over the host's activity reports its result to React Native.
            // Results of screens opened over other screens are only logged.
            if (screen.caller === hostActivity) reactContext.onActivityResult(hostActivity, screen.requestCode, result.resultCode, result.resultIntent)
        }
        // Robolectric also lists bind intents (they carry the main activity's name or the browser service's action) as started;
        // Android hands only startService intents to onStartCommand.
        while (true) {
            // Drains every start intent queued since the last call.
            val intent = shadowOf(app).nextStartedService ?: break
            if (!intent.hasExtra(TbxBasePlayerService.ARG_MAIN_ACTIVITY_NAME) && intent.action != MediaBrowserServiceCompat.SERVICE_INTERFACE) {
                say("service command: ${intent.action ?: intent.extras?.keySet()?.joinToString()}")
                service?.onStartCommand(intent, 0, ++startId)
                serviceStopped = false
            }
        }
        // Any number of stops marks the service stopped once.
        while (shadowOf(app).nextStoppedService != null) serviceStopped = true
        // A started service that is also bound lives on after a stop until its last client unbinds.
        if (serviceStopped && shadowOf(app).boundServiceConnections.none { it is PlayerServiceConnection }) {
            say("service stopped and destroyed")
            serviceController?.destroy()
            // Clears the old instance's started intents so they never reach the new one.
            shadowOf(app).clearStartedServices()
            serviceStopped = false
            // Creates a fresh, unstarted service, as the next start would. `player` is null until
            // a start command makes one.
            createService()
        }
        while (true) {
            // Only activities started from the host's activity are opened here. A class that
            // cannot be loaded, or is not an Activity, is only logged.
            val started = shadowOf(hostActivity).nextStartedActivityForResult ?: break
            val screen = started.intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (screen != null && Activity::class.java.isAssignableFrom(screen)) open(started, screen.asSubclass(Activity::class.java))
            else say("activity started: ${started.intent.toInsecureString()}")
        }
        (listOf(hostActivity) + screens.map { it.activity }).filter { it.isInPictureInPictureMode && inPictureInPicture.add(it) }.forEach {
            // Android refuses a screen that its manifest does not declare for it (the host's own activity stands for
            // the React Native app's, which declares it in the app's manifest).
            check(it === hostActivity || it.packageManager.getActivityInfo(it.componentName, 0).supportsPictureInPicture()) {
                "${it.javaClass.simpleName} does not support picture-in-picture"
            }
            say("screen in picture-in-picture: ${it.javaClass.simpleName}")
            it.onPictureInPictureModeChanged(true, it.resources.configuration)
        }
    }

    private fun open(started: ShadowActivity.IntentForResult, screen: Class<out Activity>) {
        // An intent without extras gives null here, so an empty Bundle is logged instead.
        val extras = started.intent.extras ?: Bundle()
        say("screen opened: ${screen.simpleName} (request ${started.requestCode}) " +
            extras.keySet().sorted().joinToString { key ->
                "$key=" + extras.get(key).let { if (it is TbxPlayerParams) "${it.contentId} @ ${it.netParams.baseUrl}" else it }
            })
        val controller = Robolectric.buildActivity(screen, started.intent)
        (controller.get() as? FragmentActivity)?.supportFragmentManager?.registerFragmentLifecycleCallbacks(startCommands, true)
        // The caller is the screen on top before this one is added. The screen is added before
        // setup, so it is already on top while it is created.
        screens.add(Screen(controller, topActivity, started.requestCode))
        controller.setup()
    }

    private fun report() {
        while (requestsSeen < ContentBackend.requests.size) {
            val seen = ContentBackend.requests[requestsSeen++]
            say("backend: ${seen.method} ${seen.uri} -> ${seen.status}")
        }
        while (eventsSeen < ContentBackend.events.size) say("tracking event: ${ContentBackend.events[eventsSeen++]}")
        // Every pass lists all notifications; only texts not yet seen are logged.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            val shown = "notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}, " +
                "art ${it.getLargeIcon()?.loadDrawable(app)?.let { art -> "${art.intrinsicWidth}x${art.intrinsicHeight}" }}, " +
                "buttons ${it.actions?.map { action -> action.title }}" +
                if (shadowOf(service).lastForegroundNotification === it) ", service in the foreground" else ""
            if (shown !in notificationsSeen) say(shown).also { notificationsSeen.add(shown) }
        }
        (service?.let { sessionManagerField.get(it) } as TbxPlayerMediaSessionManager?)?.let { manager ->
            val meta = metaDataField.get(manager) as MediaMetadataCompat? ?: return@let
            val shown = "media session: active ${manager.mediaSession.isActive}, ${meta.getText("title")} / " +
                "${meta.getText("subtitle")}, art ${meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART)?.let { "${it.width}x${it.height}" }}"
            if (shown != sessionSeen) say(shown).also { sessionSeen = shown }
        }
        // A new player instance, for example after the service is replaced, gets the listener once
        // and has its state logged.
        player?.takeIf { it !== watched }?.let {
            watched = it
            it.addListener(playerListener)
            sayState(it)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = sayState(player)

        override fun onTracksChanged(tracks: Tracks) = say("player: tracks selected " + tracks.groups.filter { it.isSelected }
            .joinToString { "${Util.getTrackTypeString(it.type)} ${it.getTrackFormat(0).language ?: ""}".trim() })
    }

    private fun sayState(player: Player) {
        // STATE_IDLE to STATE_ENDED are 1 to 4, so index 0 is never used. For example, 3 with
        // playback on gives "READY playing".
        val state = listOf("", "IDLE", "BUFFERING", "READY", "ENDED")[player.playbackState] + if (player.isPlaying) " playing" else ""
        if (state != playerState) say("player: $state at ${player.currentPosition} ms")
        playerState = state
    }

    /**
     * Follows the ContextWrapper chain down to an activity. Returns null if the chain ends without
     * one.
     */
    private fun Context.activity(): Activity? = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.activity()

    companion object {
        const val STEP = 20L

        /** A token as the host app holds it: "JWT " and three parts, with the profile claim (signature not checked). */
        fun jwt(profile: String) = "JWT " + listOf("""{"alg":"none"}""", """{"profile":"$profile"}""")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) } + ".sig"
    }
}
