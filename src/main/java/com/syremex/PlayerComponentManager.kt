/*
 * Hosts a video player fragment inside a React Native FrameLayout and bridges it to JavaScript.
 * Props from JS are only stored in fields. The "create" command reads those fields to build a
 * PlayerFragment and attach it to the native view whose id JS passes. The fragment's error,
 * picture-in-picture and fullscreen callbacks, and a broadcast receiver listening for
 * "onConfigurationChanged", are turned into device events. Props must be set before "create" or
 * "playafterstop" to reach the fragment, and a per-frame callback keeps the host view sized to the
 * width and height props.
 */
package com.syremex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Parcelable
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.FragmentActivity

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.common.MapBuilder
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.annotations.ReactPropGroup
import com.syremex.view.ui.PlayerFragment

import org.json.JSONObject

/**
 * One manager instance holds a single fragment, receiver and layout callback, so each new create
 * or playafterstop replaces the references kept from the previous one.
 */
class PlayerComponentManager(private val reactContext: ReactApplicationContext) :
  ViewGroupManager<FrameLayout>(), LifecycleEventListener {

  /**
   * The command ids must match the values in getCommandsMap, because receiveCommand compares the
   * parsed id against these constants.
   */
  val REACT_CLASS = "TBXPlayerManager"
  val COMMAND_CREATE = 1
  val COMMAND_CHANGE_CONTENT = 2
  val COMMAND_PAUSE = 3
  val COMMAND_PLAY = 4
  val COMMAND_PLAYER_BACK = 5
  val COMMAND_STOP = 6
  val COMMAND_PLAY_AFTER_STOP = 7
  /**
   * Event names sent through RCTDeviceEventEmitter, which JS subscribes to by these exact strings.
   */
  val ERROR_EVENT = "onHandleErrorPlayer"
  val PIP_EVENT = "onHandlePictureInPicture"
  val IS_FULLSCREEN_EVENT = "onHandleFullscreen"
  val CHANGE_SCREEN_SIZE_EVENT = "onHandleChangeScreenSize"

  /**
   * These hold the latest prop values from JS and are read only when a fragment is built, so later
   * prop changes do not reach a running fragment, except content changed through the "change"
   * command.
   */
  private var propJWTToken: String = ""
  private var propContentId: String = ""
  private var propStartTime: String = ""
  private var propEndTime: String = ""
  private var propPlayerId: String = ""
  private var propIsCastable: Boolean = true
  private var propIsAutoPlay: Boolean = true
  /**
   * Used as the environment type if JS never sets envType.
   */
  private var propEnvType: String = "DEV"
  private var propVersionName: String = ""
  private var propColorPlayer: String = ""
  /**
   * Pixel size applied by manuallyLayoutChildren; while it is still 0 the host view is laid out as
   * 0 by 0.
   */
  private var propWidth: Int = 0
  private var propHeight: Int = 0
  private var propIsTablet: Boolean = false
  private var propPictureInPicture: Boolean = false


  /**
   * reactNativeViewId keeps the id passed to create so playafterstop can reuse it, and
   * playerViewID stays -1 until the first create.
   */
  private var reactNativeViewId = 0
  private var playerViewID = -1

  private var myFragment: PlayerFragment? = null

  var receiver: BroadcastReceiver? = null

  private var isPipSupported = false

  /**
   * Kept so the frame loop can be removed on a new create or when the view is dropped.
   */
  private var layoutCallback: Choreographer.FrameCallback? = null

  override fun getName(): String {
    return REACT_CLASS
  }

  /**
   * Builds the receiver and registers the lifecycle listeners that attach it to the current
   * activity. PiP support is flagged from API 24 (N) up.
   */
  override fun createViewInstance(reactContext: ThemedReactContext): FrameLayout {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      isPipSupported = true;
    }

    receiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent) {
        // Intents without a Configuration in the "newConfig" extra are ignored, so no size event
        // is sent for them.
        val newConfig = intent.getParcelableExtra<Parcelable>("newConfig") as? Configuration ?: return
        Log.d("receiver", newConfig.screenHeightDp.toString())
        Log.d("receiver", newConfig.screenWidthDp.toString())
        this@PlayerComponentManager.changeScreenSize(newConfig.screenWidthDp, newConfig.screenHeightDp)
      }
    }

    reactContext.addLifecycleEventListener(this)

    // This listener also registers the receiver on every host resume, in addition to this
    // manager's own onHostResume.
    reactContext.addLifecycleEventListener(object : LifecycleEventListener {
      override fun onHostResume() {
        reactContext.currentActivity?.registerReceiver(receiver, IntentFilter("onConfigurationChanged"))
      }
      override fun onHostPause() {}
      override fun onHostDestroy() {}
    })

    return FrameLayout(reactContext)
  }

  /**
   * Maps the command names used by JS to the numeric ids handled in receiveCommand.
   */
  override fun getCommandsMap(): Map<String, Int>? {
    return MapBuilder.of(
      "create", COMMAND_CREATE,
      "change", COMMAND_CHANGE_CONTENT,
      "pause", COMMAND_PAUSE,
      "play", COMMAND_PLAY,
      "playerback", COMMAND_PLAYER_BACK,
      "stop", COMMAND_STOP,
      "playafterstop", COMMAND_PLAY_AFTER_STOP,
    )
  }

  override fun receiveCommand(root: FrameLayout, commandId: String, args: ReadableArray?) {
    super.receiveCommand(root, commandId, args)
    // The string id is parsed as an integer, so a non-numeric id throws NumberFormatException
    // before any command runs.
    val commandIdInt = Integer.parseInt(commandId)

    when (commandIdInt) {

      COMMAND_CREATE -> {
        // args[0] is the React view id of the container that receives the fragment.
        createFragment(root, args!!.getInt(0))
      }
      COMMAND_CHANGE_CONTENT -> {
        // args holds content id, start time and end time in that order, and empty strings are
        // turned into null in changeContent.
        val contentId: String = args!!.getString(0)
        val startTime: String = args!!.getString(1)
        val endTime: String = args!!.getString(2)
        changeContent(contentId, startTime, endTime)
      }
      COMMAND_PAUSE -> {
        myFragment?.pausePlayback()
      }
      COMMAND_PLAY -> {
        myFragment?.playPlayback()
      }
      COMMAND_PLAYER_BACK -> {
        myFragment?.setPlayerBack()
      }
      COMMAND_STOP -> {
        myFragment?.stopPlayback()
      }
      COMMAND_PLAY_AFTER_STOP -> {
        // Rebuilds the fragment in the container from create, dropping any start and end times so
        // playback is not limited to the earlier range.
        playerViewID = this.reactNativeViewId
        propStartTime = ""
        propEndTime = ""
        setPlayerOnFragment(root)
      }
    }
  }

  /**
   * index follows the order of names, so a style of width 300 and height 200 sets propWidth to 300
   * and propHeight to 200.
   */
  @ReactPropGroup(customType = "Style", names = ["width", "height"])
  fun setStyle(view: FrameLayout?, index: Int, value: Int) {
    if (index == 0) {
      propWidth = value
    }
    if (index == 1) {
      propHeight = value
    }
  }

  @ReactProp(name = "jwtToken")
  fun setJwtToken(view: FrameLayout, jwtToken: String) {
    this.propJWTToken = jwtToken
  }

  @ReactProp(name = "contentId")
  fun setContentId(view: FrameLayout, contentId: String) {
    this.propContentId = contentId
  }

  @ReactProp(name = "startTime")
  fun setStartTime(view: FrameLayout, startTime: String?) {
    // A null time from JS is stored as an empty string, which changeContent and the fragment treat
    // as no limit.
    this.propStartTime = startTime ?: ""
  }

  @ReactProp(name = "endTime")
  fun setEndTime(view: FrameLayout, endTime: String?) {
    this.propEndTime = endTime ?: ""
  }

  @ReactProp(name = "playerId")
  fun setPlayerId(view: FrameLayout, playerId: String) {
    this.propPlayerId = playerId
  }

  @ReactProp(name = "envType")
  fun setEnvType(view: FrameLayout, envType: String) {
    this.propEnvType = envType
  }

  @ReactProp(name = "isCastable")
  fun setIsCastable(view: FrameLayout, isCastable: Boolean) {
    this.propIsCastable = isCastable
  }

  @ReactProp(name = "isAutoPlay")
  fun setIsAutoPlay(view: FrameLayout, isAutoPlay: Boolean) {
    this.propIsAutoPlay = isAutoPlay
  }

  @ReactProp(name = "isTablet")
  fun setIsTablet(view: FrameLayout, isTablet: Boolean) {
    this.propIsTablet = isTablet
  }

  @ReactProp(name = "pictureInPicture")
  fun setPictureInPicture(view: FrameLayout, pictureInPicture: Boolean) {
    this.propPictureInPicture = pictureInPicture
  }

  @ReactProp(name = "versionName")
  fun setVersionName(view: FrameLayout, versionName: String) {
    this.propVersionName = versionName
  }

  @ReactProp(name = "colorPlayer")
  fun setColorPlayer(view: FrameLayout, colorPlayer: String) {
    this.propColorPlayer = colorPlayer
  }

  /**
   * The id must resolve to a ViewGroup under root, otherwise the cast throws. The layout loop is
   * started before the fragment is attached.
   */
  private fun createFragment(root: FrameLayout, reactNativeViewId: Int) {
    this.reactNativeViewId = reactNativeViewId
    this.playerViewID = this.reactNativeViewId
    val parentView = root.findViewById<View>(reactNativeViewId) as ViewGroup
    setupLayout(parentView)

    setPlayerOnFragment(root)
  }

  /**
   * A new fragment is created and stored in myFragment on every call, but it is attached only if
   * the activity has a visible view with playerViewID.
   */
  private fun setPlayerOnFragment(root: FrameLayout?) {
    val activity = reactContext.currentActivity as FragmentActivity?

    myFragment = PlayerFragment().newInstance(
      0,
      this.propJWTToken,
      this.propContentId,
      this.propPlayerId,
      this.propIsAutoPlay,
      this.propIsCastable,
      this.propEnvType,
      this.propVersionName,
      this.propIsTablet,
      this.propColorPlayer,
      this.propStartTime,
      this.propEndTime,
      this.propPictureInPicture
    )

    val playerView: ViewGroup? = activity?.findViewById<ViewGroup?>(this.playerViewID)

    if (playerView != null && playerView.getVisibility() == View.VISIBLE) {

      // replace swaps out any fragment already in that container. The tag joins the id in decimal
      // and hex, so id 42 gives "REACT_NATIVE_PLAYER_FRAGMENT: 42 - 2a".
      activity!!.supportFragmentManager
        .beginTransaction()
        .replace(
          this.playerViewID, myFragment!!,
          "REACT_NATIVE_PLAYER_FRAGMENT: " + this.playerViewID + " - " + Integer.toHexString(this.playerViewID)
        )
        .commit()

      // These callbacks forward fragment events to the JS event emitters below.
      myFragment!!.setErrorListener(fun (error : String , jsonError: String?) {
        this.onError(error, jsonError)
      })

      myFragment!!.setPipListener(fun (isPIP : Boolean) {
        this.intoPIP(isPIP)
      })

      myFragment!!.setFullscreenListener(fun (isFullscreen : Boolean) {
        this.onFullscreenChanged(isFullscreen)
      })
    }
  }

  private fun changeContent(
    contentId: String,
    startTime: String?,
    endTime: String?
  ) {
    var sTime = startTime
    var eTime = endTime
    // For example, ("abc", "", "") calls the fragment with ("abc", null, null).
    if (sTime?.length == 0) {  sTime = null }
    if (eTime?.length == 0) { eTime = null }

    // Storing the id lets a later playafterstop rebuild the player with this content.
    this.propContentId = contentId;
    myFragment?.changeContent(contentId, sTime, eTime)
  }

  // Measures and lays out the view on every frame, then re-posts itself, until a later create
  // replaces it or the view is dropped
  private fun setupLayout(view: View) {
    layoutCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }
    layoutCallback = object : Choreographer.FrameCallback {
      override fun doFrame(frameTimeNanos: Long) {
        manuallyLayoutChildren(view)
        view.viewTreeObserver.dispatchOnGlobalLayout()
        Choreographer.getInstance().postFrameCallback(this)
      }
    }
    Choreographer.getInstance().postFrameCallback(layoutCallback)
  }

  fun manuallyLayoutChildren(view: View) {
    val width: Int = this.propWidth
    val height: Int = this.propHeight
    // EXACTLY specs force the view to the prop size, so 300 by 200 measures to 300x200 and lays
    // out from (0, 0) to (300, 200).
    view.measure(
      View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
    )
    view.layout(0, 0, width, height)
  }

  /**
   * The error and any non-empty jsonError are packed into one JSON string under "error", so ("E1",
   * "") emits {"error":"E1"}.
   */
  private fun onError(err : String, jsonError: String?) {
    val event = Arguments.createMap()
    val eventJSON = JSONObject()
    if (jsonError != null && jsonError.length != 0) {
      eventJSON.put("jsonError", jsonError)
    }
    eventJSON.put("error", err)
    event.putString("error", eventJSON.toString())
    if (reactContext != null) {
      val reactEmitter: RCTDeviceEventEmitter? = reactContext
        .getJSModule(RCTDeviceEventEmitter::class.java)
      reactEmitter?.emit(ERROR_EVENT, event)
    }
  }

  /**
   * Sends the fragment's picture-in-picture state to JS as isPIP.
   */
  private fun intoPIP(isPIP : Boolean) {
    val event = Arguments.createMap()
    event.putBoolean("isPIP", isPIP)
    if (reactContext != null) {
      val reactEmitter: RCTDeviceEventEmitter? = reactContext
        .getJSModule(RCTDeviceEventEmitter::class.java)
      reactEmitter?.emit(PIP_EVENT, event)
    }
  }

  /**
   * Sends the fragment's fullscreen state to JS as isFullscreen.
   */
  private fun onFullscreenChanged(isFullscreen : Boolean) {
    val event = Arguments.createMap()
    event.putBoolean("isFullscreen", isFullscreen)
    if (reactContext != null) {
      val reactEmitter: RCTDeviceEventEmitter? = reactContext
        .getJSModule(RCTDeviceEventEmitter::class.java)
      reactEmitter?.emit(IS_FULLSCREEN_EVENT, event)
    }
  }

  /**
   * Public because the broadcast receiver calls it, and the width and height are the dp sizes from
   * the received Configuration.
   */
  fun changeScreenSize(width: Int, height: Int) {
    val event = Arguments.createMap()
    event.putInt("width", width)
    event.putInt("height", height)
    if (reactContext != null) {
      val reactEmitter: RCTDeviceEventEmitter? = reactContext
        .getJSModule(RCTDeviceEventEmitter::class.java)
      reactEmitter?.emit(CHANGE_SCREEN_SIZE_EVENT, event)
    }
  }

  override fun onHostResume() {
    if (reactContext != null) {
      // Registers on whichever activity is current at resume time, for intents with the action
      // "onConfigurationChanged".
      reactContext.currentActivity?.registerReceiver(receiver, IntentFilter("onConfigurationChanged"))
    }
  }

  // The receiver is registered again on the next resume.
  override fun onHostPause() {
    // runCatching swallows the exception thrown when the receiver is not registered on that
    // activity.
    runCatching { reactContext.currentActivity?.unregisterReceiver(receiver) }
  }
  override fun onHostDestroy() {}

  override fun onDropViewInstance(view: FrameLayout) {
    super.onDropViewInstance(view)
    // Stops the frame loop and playback, and the fragment transaction itself is left unchanged.
    layoutCallback?.let { Choreographer.getInstance().removeFrameCallback(it) }
    myFragment?.stopPlayback()
  }
}
