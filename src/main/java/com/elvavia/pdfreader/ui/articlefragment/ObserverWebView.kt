/*
 * Extends WebView so that each over-scroll event is passed to a single optional callback after the
 * default handling runs. Adding a callback replaces any earlier one, and removing it sets it to
 * null, which stops forwarding.
 */
package com.elvavia.pdfreader.ui.articlefragment

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * WebView variant used by the reader to expose over-scroll callbacks.
 */
class ObserverWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int = 0
) : WebView(context, attrs, defStyle) {
    /**
     * Receives the same scroll position and clamp flags that onOverScrolled got.
     */
    interface OnScrollChangedCallback {
        fun onScroll(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean)
    }

    private var mOnScrollChangedCallback: OnScrollChangedCallback? = null

    /**
     * Registers the callback notified when the WebView over-scrolls.
     */
    fun addOnScrollChangedCallback(onScrollChangedCallback: OnScrollChangedCallback) {
        mOnScrollChangedCallback = onScrollChangedCallback
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        // Skipped when no callback is registered.
        mOnScrollChangedCallback?.onScroll(
            scrollX,
            scrollY,
            clampedX,
            clampedY
        )
    }

    /**
     * Removes the current scroll callback.
     */
    fun removeOnScrollChangedCallback() {
        mOnScrollChangedCallback = null
    }
}
