/*
 * Creates view models through reflection by calling a constructor that takes only an Application;
 * a class without such a constructor makes getConstructor throw NoSuchMethodException.
 */
package com.melvaria.tbxplayer.viemodel

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class CastControlsViewModelFactory(application: Application) : ViewModelProvider.Factory {
    var application: Application = application

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        val constructor = modelClass.getConstructor(Application::class.java)
        return constructor.newInstance(application)
    }
}
