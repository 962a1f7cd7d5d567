/*
 * Binds a TocViewModel to one web view. setUpTocView gives the entries to the client, which draws
 * them when the page finishes, and registers this object as the Toc bridge. A tap from the page is
 * moved to the main thread, matched by id and stored as the entity to go to. setUpTocView must run
 * before load, which does nothing without a holder.
 */
package com.elvavia.pdfreader.ui.articlefragment

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import com.elvavia.pdfreader.core.viewmodel.TocViewModel

/**
 * Shows a table of contents in a web view; a tapped entry becomes the one to go to, then onChosen
 * runs.
 */
class TocView(private val tocViewModel: TocViewModel, private val onChosen: () -> Unit) {
    private var holder: RxeViewHolder? = null

    internal fun setUpTocView(holder: RxeViewHolder, client: WebViewClientRxe) {
        this.holder = holder
        client.tocEntries = tocViewModel.entries
        holder.webView.webViewClient = client
        holder.webView.addJavascriptInterface(this, JS_BRIDGE)
    }

    /** Called by the page, on a web view thread. */
    @JavascriptInterface
    fun onEntryClicked(id: String) {
        // Bridge calls arrive on a web view thread, so the lookup, the view model update and
        // onChosen are posted to the main looper.
        Handler(Looper.getMainLooper()).post {
            // An id that is not among the entries does nothing.
            tocViewModel.entries.firstOrNull { it.id == id }?.let {
                tocViewModel.setEntityToGo(it)
                onChosen()
            }
        }
    }

    fun load() {
        holder?.load()
    }

    fun clear() {
        holder?.webView?.removeJavascriptInterface(JS_BRIDGE)
        holder = null
    }

    companion object {
        const val JS_BRIDGE = "Toc"
    }
}
