/*
 * Declares the callbacks an article page can make through the JavaScript bridge. Every method
 * defaults to doing nothing, so an implementer overrides only the ones it needs. Calls arrive on a
 * web view thread, not the main thread.
 */
package com.elvavia.pdfreader.ui.delegate

import android.webkit.JavascriptInterface

/**
 * What the article page calls, through the web view's JavaScript interface.
 */
interface JavascriptActionDelegate {
    @JavascriptInterface
    fun onActionClicked() {}

    @JavascriptInterface
    fun onItemClicked(json: String) {}

    @JavascriptInterface
    fun onLinkClicked(link: String?) {}

    @JavascriptInterface
    fun onTipActionClicked(json: String) {}

    @JavascriptInterface
    fun onTipHide(json: String) {}

    @JavascriptInterface
    fun onTipShow(json: String) {}
}
