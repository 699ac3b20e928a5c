/*
 * Lets a media browser service act as a LifecycleOwner, so lifecycle-aware observers follow its
 * create, bind and destroy callbacks. Each of those overrides tells the ServiceLifecycleDispatcher
 * first and only then calls the superclass, and getLifecycle returns the dispatcher's lifecycle.
 */
package com.melvaria.tbxplayer.service

import android.content.Intent
import android.os.IBinder

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ServiceLifecycleDispatcher
import androidx.media.MediaBrowserServiceCompat

abstract class TbxLifecycleMediaBrowserServiceCompat : MediaBrowserServiceCompat(), LifecycleOwner {

    val lifecycleDispatcher = ServiceLifecycleDispatcher(this)

    override fun getLifecycle(): Lifecycle {
        return lifecycleDispatcher.lifecycle
    }

    override fun onBind(intent: Intent): IBinder? {
        // Binding raises the lifecycle's start event before the binder is handed out.
        lifecycleDispatcher.onServicePreSuperOnBind()
        return super.onBind(intent)
    }

    override fun onCreate() {
        lifecycleDispatcher.onServicePreSuperOnCreate()
        super.onCreate()
    }

    override fun onDestroy() {
        lifecycleDispatcher.onServicePreSuperOnDestroy()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }
}
