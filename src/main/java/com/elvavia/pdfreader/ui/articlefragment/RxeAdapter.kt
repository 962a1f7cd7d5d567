/*
 * Feeds the article pager one web view per entity index, from 0 to the model's maxEntityIndex.
 * Every web view created shares one client and subscribes to it. Each also gets the optional
 * JavaScript bridge and a scroll callback that sets canSwipe once a horizontal scroll is clamped
 * at an edge. Binding tags the view with its position so the client can find the entity. clear
 * undoes the bridge and callbacks on every subscribed view and then empties the client.
 */
package com.elvavia.pdfreader.ui.articlefragment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.core.viewmodel.RxeViewModel
import com.elvavia.pdfreader.ui.delegate.JavascriptActionDelegate

/**
 * One article page per entity. The pager may take a swipe once the page's web view has reached its
 * side edge (canSwipe).
 */
internal class RxeAdapter(val model: RxeViewModel, private val client: ObservableWebViewClient) :
    RecyclerView.Adapter<RxeViewHolder>() {
    /**
     * Only the scroll callback sets this, and nothing in this class resets it to false.
     */
    var canSwipe = false
    private var jsDelegate: JavascriptActionDelegate? = null

    /**
     * The delegate reaches only holders created after this call, because the bridge is added in
     * onCreateViewHolder.
     */
    fun setJsDelegate(delegate: JavascriptActionDelegate?) {
        jsDelegate = delegate
    }

    /**
     * maxEntityIndex is the last index, so 3 gives four pages.
     */
    override fun getItemCount(): Int = model.maxEntityIndex + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RxeViewHolder {
        val holder = RxeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.pdfreader_item_rxe, parent, false))
        // All holders share one client, and subscribing lets it reach every page at once, as clear
        // and the settings functions do.
        holder.webView.webViewClient = client
        client.subscribe(holder.webView)
        jsDelegate?.let { holder.webView.addJavascriptInterface(it, JS_BRIDGE) }
        holder.webView.addOnScrollChangedCallback(object : ObserverWebView.OnScrollChangedCallback {
            override fun onScroll(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
                if (clampedX) canSwipe = true
            }
        })
        return holder
    }

    /** A page already loaded shows its new entity at once; others get it when loaded. */
    override fun onBindViewHolder(holder: RxeViewHolder, position: Int) {
        // The client's showEntity and onPageFinished read this tag as the entity index, so it must
        // be set before load or showEntity.
        holder.webView.tag = position
        // needLoad is cleared first so each holder loads its page only once. Later binds only swap
        // the entity in the page already loaded.
        if (holder.needLoad) {
            holder.needLoad = false
            holder.load()
        } else (client as? WebViewClientRxe)?.showEntity(holder.webView)
    }

    fun clear() {
        // Works on every subscribed web view, not just the bound ones, before client.clear drops
        // them.
        client.observers.forEach {
            it.removeJavascriptInterface(JS_BRIDGE)
            it.removeOnScrollChangedCallback()
        }
        client.clear()
        jsDelegate = null
    }

    companion object {
        const val JS_BRIDGE = "Android"
    }
}
