/*
 * Extensions that let outside code pass a playback time to the web view client for the current
 * entity's web view, or switch off text highlighting.
 */
package com.elvavia.pdfreader.ui.articlefragment

import android.webkit.WebView
import android.widget.RelativeLayout
import com.elvavia.pdfreader.R

/**
 * A time of 2500 is sent as 2.5; nothing happens unless the current item is a laid-out
 * RelativeLayout.
 */
fun ArticleXmlFragment.currentTimeInterval(time: Long) {
    val layoutManager =
        view!!.findViewById<PagerRecyclerView>(R.id.recyclerView).layoutManager
    (layoutManager?.findViewByPosition(model.currentEntityIndex)
            as? RelativeLayout)?.run {
        (getChildAt(0) as WebView)
    }?.also {
        (webViewClient as WebViewClientRxe?)
                ?.timeInterval(time.toFloat() / 1000,
                        it)
    }
}

fun ArticleXmlFragment.hideHighlight() =
    (webViewClient as FollowTextInterface?)?.disableHighlight()
