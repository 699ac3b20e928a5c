/*
 * Data-binding adapter that lets layouts set a TextView's text from a StrName through
 * ResStringsManager, so registered overrides apply.
 */
package com.melvaria.tbxplayer.extension

import android.widget.TextView
import androidx.databinding.BindingAdapter
import com.melvaria.tbxplayer.manager.ResStringsManager
import com.melvaria.tbxplayer.manager.StrName

@BindingAdapter("textFromResString")
fun TextView.textFromResString(strName: StrName) {
    text = ResStringsManager.getString(context, strName)
}
