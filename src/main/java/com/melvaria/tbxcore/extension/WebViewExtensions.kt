/*
 * Data-binding adapters that fill a web view, either by loading a redirect URL or by showing an
 * HTML string.
 */
package com.melvaria.tbxcore.extension

import android.webkit.WebView
import androidx.databinding.BindingAdapter

@BindingAdapter("redirectUrl")
fun WebView.setRedirectUrl(redirectUrl: String?) {
    if (!redirectUrl.isNullOrBlank()) loadUrl(redirectUrl)
}

@BindingAdapter("loadHtmlString")
fun WebView.loadHtmlString(html: String?) {
    // A null html is loaded as an empty string.
    loadDataWithBaseURL(null, html.orEmpty(), "text/html", "UTF-8", null)
}
