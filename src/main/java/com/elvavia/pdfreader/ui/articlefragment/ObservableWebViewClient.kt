package com.elvavia.pdfreader.ui.articlefragment

import android.content.SharedPreferences
import android.webkit.WebViewClient

/**
 * Base WebView client that keeps a list of subscribed web views and exposes
 * accessors for the reader's appearance preferences.
 */
internal open class ObservableWebViewClient(private val preferences: SharedPreferences? = null) : WebViewClient() {
    val observers : MutableList<ObserverWebView> = mutableListOf()

    open fun clear() {
        observers.clear()
    }

    /**
     * Removing first keeps each web view listed once and moves it to the end.
     */
    fun subscribe(webView: ObserverWebView) {
        observers.remove(webView)
        observers.add(webView)
    }
    /**
     * Without preferences, the defaults are "DEFAULT", no dyslexia font and size 15.
     */
    val appearance: String get() = preferences?.let { it.getString("THEME_MODE", "DEFAULT")!! } ?: "DEFAULT"
    val fontDys get() = preferences?.getBoolean("XML_FONT_DYS", false)?:false
    val fontSize get() = preferences?.getInt("FONT_SIZE", 15)?:15
}
