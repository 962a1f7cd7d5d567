/*
 * Declares the callbacks the host app implements for the reader. One interface covers the
 * stylesheet URI, sharing and tip taps. The other covers bonuses: one opening call with a time
 * callback, then article and page changes.
 */
package com.elvavia.pdfreader.ui.delegate

import android.net.Uri

/**
 * The reader's caller: the article stylesheet, sharing, and tips.
 */
interface ReaderDelegate {
    fun themeRxe(): Uri
    fun shared(values: Map<String, String>)
    fun onTipClicked(entityId: String, tip: String)
}

/**
 * The reader's caller for bonuses: it gets them once with the time callback, then the reading
 * position.
 */
interface ReaderBonusDelegate {
    fun openBonuses(bonuses: List<Map<String, Any?>>, closure: ((Long, Map<String, Any?>) -> Unit)?)
    fun changeArticle(id: String, modeChanged: Boolean)
    fun changePage(pages: List<Int>, modeChanged: Boolean)
}
