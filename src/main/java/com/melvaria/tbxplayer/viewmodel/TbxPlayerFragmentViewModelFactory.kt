/*
 * Creates TbxPlayerFragmentViewModel through reflection, passing the application and player params
 * given to the factory.
 */
package com.melvaria.tbxplayer.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.melvaria.tbxplayer.model.TbxPlayerParams

class TbxPlayerFragmentViewModelFactory(
    private val application: Application,
    private val playerParams: TbxPlayerParams?
)  : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also holds when a supertype such as ViewModel is requested, and that
        // request still gets a TbxPlayerFragmentViewModel.
        if(modelClass.isAssignableFrom(TbxPlayerFragmentViewModel::class.java)) {
            // Needs a public constructor taking exactly Application and TbxPlayerParams; the
            // nullable Kotlin parameter maps to the same Java class.
            return modelClass.getConstructor(Application::class.java, TbxPlayerParams::class.java).newInstance(application, playerParams)
        }
        // Any unrelated ViewModel class is rejected here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
