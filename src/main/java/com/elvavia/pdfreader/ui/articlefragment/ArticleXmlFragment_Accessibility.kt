/*
 * Sends reading settings to every article page the web view client watches, as a one-key JSON
 * object passed to the page's reader.configure script, for example {"fontSize":16}. The appearance
 * also colours the pager: black for NIGHT and white otherwise. If there is no client, nothing
 * happens.
 */
package com.elvavia.pdfreader.ui.articlefragment

import android.graphics.Color
import com.elvavia.pdfreader.R
import org.json.JSONObject

private fun ArticleXmlFragment.configurePages(values: JSONObject) =
    webViewClient?.observers?.forEach { it.evaluateJavascript("reader.configure($values)", null) }

/** Applies the stored theme to the pages and the pager's background. */
fun ArticleXmlFragment.appearanceMode() {
    val appearance = webViewClient?.appearance ?: return
    view?.findViewById<PagerRecyclerView>(R.id.recyclerView)
        ?.setBackgroundColor(if (appearance == "NIGHT") Color.BLACK else Color.WHITE)
    configurePages(JSONObject().put("appearance", appearance))
}

fun ArticleXmlFragment.changeFontSize(size: Int) = configurePages(JSONObject().put("fontSize", size))

fun ArticleXmlFragment.activeDysFonts(active: Boolean) = configurePages(JSONObject().put("fontDys", active))
