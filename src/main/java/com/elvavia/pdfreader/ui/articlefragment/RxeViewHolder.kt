/*
 * Holds the reader's web view for one item and configures it once, when the holder is created.
 * JavaScript and DOM storage are on, file and content access are allowed, network loads are
 * blocked, scrollbars are hidden and the background is transparent. load navigates to a fixed
 * bundled asset page.
 */
package com.elvavia.pdfreader.ui.articlefragment

import android.graphics.Color
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.R

internal class RxeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var webView: ObserverWebView = itemView.findViewById(R.id.webview)
    val baseUrl = "https://appassets.androidplatform.net/assets/"
    val url = "https://appassets.androidplatform.net/assets/@example-vendor/reader-xml-entity/dist/index-example-android.html#current"
    var needLoad = true

    init {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            blockNetworkLoads = true
        }
        webView.setScrollBarFadeDuration(0)
        webView.setScrollBarDefaultDelayBeforeFade(0)
        webView.setScrollBarSize(0)
        webView.isScrollbarFadingEnabled = true

        // This setting is static and applies to every WebView in the process, and each new holder
        // sets it again.
        WebView.setWebContentsDebuggingEnabled(false)
        webView.setBackgroundColor(Color.TRANSPARENT)
    }

    fun load() {
        webView.loadUrl(url)
    }
}
