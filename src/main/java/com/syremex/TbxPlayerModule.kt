/*
 * Exposes to React Native JavaScript, under the name "TbxPlayer", a call that opens PlayerActivity
 * with player settings taken from a JS map, and sends player errors back through a JS callback.
 * openSDKPlayerScreen converts the ReadableMap to a JSONObject with toJsonObject, then builds
 * TbxPlayerParams with getTbxPlayerParams, and starts the activity for a result. When that
 * activity returns the error result code, mActivityEventListener parses the error extra, converts
 * any nested error with jsonToReact and invokes the stored callback. The mPlayerCallback and
 * pictureInPicture fields are overwritten on each call, so only the latest call's values are used.
 */
package com.syremex

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Configuration

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.syremex.view.ui.PlayerActivity
import com.melvaria.tbxcore.model.UnityEnv
import com.melvaria.tbxplayer.model.TbxPlayerParams

import org.json.JSONException
import org.json.JSONObject

class TbxPlayerModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext),
    LifecycleEventListener {
    /**
     * Request code for the PlayerActivity launch; onActivityResult ignores results carrying any
     * other request code.
     */
    private val PLAYER_REQUEST = 100
    /**
     * Result code that marks a failed playback; any other result code produces no callback.
     */
    private val PLAYER_ERROR = 103
    /**
     * Replaced on every openSDKPlayerScreen call and never cleared, so an error is reported only
     * to the most recent caller.
     */
    private var mPlayerCallback: Callback? = null
    /**
     * Written by getTbxPlayerParams and read immediately afterwards when the launch intent is
     * filled.
     */
    private var pictureInPicture: Boolean = false
    var context: ReactApplicationContext? = null
    var receiver: BroadcastReceiver?

    override fun getName(): String {
        return "TbxPlayer"
    }

    private val mActivityEventListener: ActivityEventListener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
            if (requestCode == PLAYER_REQUEST) {
                if (resultCode == PLAYER_ERROR) {
                    if (mPlayerCallback != null) {
                        val message: WritableMap = Arguments.createMap()
                        // If the extra is missing, Kotlin's toString on null yields "null", which
                        // is not a JSON object, so the JSONObject constructor throws
                        // JSONException.
                        val errorJson = JSONObject(intent?.getStringExtra("error").toString())
                        message.putString("error", errorJson.getString("error"))
                        if (errorJson.has("jsonError")) {
                            // The nested error arrives as a JSON string inside the outer JSON, so
                            // it is parsed a second time before being converted to a React map.
                            val jsonError = JSONObject(errorJson.getString("jsonError"))
                            val reactError = jsonToReact(jsonError)
                            message.putMap("jsonError", reactError)
                        }
                        mPlayerCallback!!.invoke(message)
                    }
                }
            }
        }
    }

    /**
     * Registering the activity listener here is what lets results from PlayerActivity reach
     * mActivityEventListener.
     */
    init {
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val newConfig: Configuration = intent.getParcelableExtra("newConfig")!!
            }
        }
        this.context = reactContext;
        this.context!!.addActivityEventListener(mActivityEventListener)
        this.context!!.addLifecycleEventListener(this)
    }

    @ReactMethod
    @Throws(JSONException::class)
    fun openSDKPlayerScreen(parameters: ReadableMap, versionName:String, language:String,colorPlayer:String, handleOnError: Callback){
        // With no foreground activity the call returns silently: the callback is not stored and
        // nothing is reported to JavaScript.
        val activity = currentActivity ?: return
        // Stored before the launch so that onActivityResult can find it when the activity
        // finishes.
        mPlayerCallback = handleOnError
        val intent = Intent(context, PlayerActivity::class.java)
        // Throws if a required key is missing or has the wrong type, and the activity is then not
        // started.
        intent.putExtra("params", getTbxPlayerParams(toJsonObject(parameters)))
        // Must come after getTbxPlayerParams, which sets pictureInPicture from this call's
        // parameters (false when the key is missing).
        intent.putExtra("pictureInPicture", pictureInPicture)
        intent.putExtra("versionName", versionName)
        intent.putExtra("language", language)
        intent.putExtra("colorPlayer", colorPlayer)
        // The result returns to mActivityEventListener tagged with PLAYER_REQUEST.
        activity.startActivityForResult(intent,PLAYER_REQUEST, null)
    }

    /**
     * Case-sensitive exact match, so "prod" gives null.
     */
    private fun getEnvType(envTypeName: String): UnityEnv.Type? {
        return when (envTypeName) {
            "DEV" -> UnityEnv.Type.DEV
            "CERT" -> UnityEnv.Type.CERT
            "PROD" -> UnityEnv.Type.PROD
            else -> null
        }
    }

    @Throws(JSONException::class)
    private fun getTbxPlayerParams(parameters: JSONObject): TbxPlayerParams {
        // JSONObject.get throws JSONException for a missing key, and the cast throws
        // ClassCastException for a non-string value.
        var envTypeName = parameters["envType"] as String
        var envType = getEnvType(envTypeName)
        // Unrecognised names fall back to DEV; for example "QA" selects DEV.
        envType = if (envType == null) UnityEnv.Type.DEV else envType
        // A missing key gives false, while a present non-boolean value throws ClassCastException.
        pictureInPicture = parameters.has("pictureInPicture") &&
            parameters["pictureInPicture"] as Boolean
        val contentId = parameters["contentId"] as String
        val jwt = parameters["jwt"] as String
        val playerId = parameters["playerId"] as String
        // Both flags are required and must be JS booleans.
        val isCastable = parameters["isCastable"] as Boolean
        val isAutoPlay = parameters["isAutoPlay"] as Boolean

        // The project id "-" and the MINIMALIST profile are fixed here, whatever the JS caller
        // sends.
        return TbxPlayerParams.Builder(contentId)
            .jwt(jwt)
            .projectId("-")
            .playerId(playerId)
            .envType(envType)
            .isCastable(isCastable)
            .isAutoPlay(isAutoPlay)
            .playerProfile(TbxPlayerParams.PlayerProfile.MINIMALIST)
            .build()
    }

    /**
     * Recursively copies a JSONObject into a React map. Floats and doubles are kept as they are,
     * while other numbers pass through getLong, so 42 becomes 42.0. Values of other types, such as
     * booleans and arrays, are not copied.
     */
    fun jsonToReact(jsonObject: JSONObject): WritableMap {
        val writableMap = Arguments.createMap()
        val iterator = jsonObject.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val value = jsonObject[key]
            if (value is Float || value is Double) {
                writableMap.putDouble(key, jsonObject.getDouble(key))
            } else if (value is Number) {
                // Longs larger than 2^53 lose precision when they are turned into a double.
                writableMap.putDouble(key, jsonObject.getLong(key).toDouble())
            } else if (value is String) {
                writableMap.putString(key, jsonObject.getString(key))
            } else if (value is JSONObject) {
                writableMap.putMap(key, jsonToReact(jsonObject.getJSONObject(key)))
            } else if (value === JSONObject.NULL) {
                writableMap.putNull(key)
            }
        }
        return writableMap
    }

    /**
     * Recursively copies only booleans, numbers, strings and maps. Every number becomes a Double,
     * so 5 becomes 5.0. Null and array entries are left out, so getTbxPlayerParams treats a null
     * value as a missing key.
     */
    private fun toJsonObject(readableMap: ReadableMap): JSONObject {
        val jsonObject = JSONObject()
        val iterator = readableMap.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            when (readableMap.getType(key)) {
                ReadableType.Boolean -> jsonObject.put(key, readableMap.getBoolean(key))
                ReadableType.Number -> jsonObject.put(key, readableMap.getDouble(key))
                ReadableType.String -> jsonObject.put(key, readableMap.getString(key))
                // The non-null assertion holds because the type check has already confirmed that
                // the entry is a map.
                ReadableType.Map -> jsonObject.put(key, toJsonObject(readableMap.getMap(key)!!))
                else -> {}
            }
        }
        return jsonObject
    }

    /**
     * Required by LifecycleEventListener; these lifecycle callbacks take no action.
     */
    override fun onHostResume() {

    }

    override fun onHostPause() {

    }

    override fun onHostDestroy() {

    }
}
