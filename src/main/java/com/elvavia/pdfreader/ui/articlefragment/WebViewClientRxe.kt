/*
 * Serves article web views from the app's asset origin and fills each finished page through its
 * reader script. Requests go through a WebViewAssetLoader built on first use: /assets/ comes from
 * the APK assets and /dly/ from files under the provider's directory. When a page finishes, it
 * shows either the entity at the view's tag index or, if tocEntries is set, the whole entry list.
 * Both carry the current appearance, font size and dyslexia font. Entity images get URLs under
 * DLY_URL, so the page fetches them back through the same loader. The client also feeds
 * text-to-speech and drives the highlight of the text being read.
 */
package com.elvavia.pdfreader.ui.articlefragment

import android.content.Context
import android.content.SharedPreferences
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import com.elvavia.pdfreader.core.model.xml.Entity
import com.elvavia.pdfreader.core.viewmodel.RxeViewModel
import java.io.File
import java.net.URLConnection
import org.json.JSONArray
import org.json.JSONObject

interface FollowTextInterface {
    /** Highlights the text read at that time; a negative time ends the highlight. */
    fun timeInterval(seconds: Float, webView: WebView)
    fun disableHighlight()
}

/**
 * Serves the bundled article page (assets) and the issue's images (/dly/, beside the XML), and
 * hands each loaded page its entity (the web view's tag) or, for a table of contents, the entries.
 */
internal class WebViewClientRxe(private val model: RxeViewModel, prefs: SharedPreferences) :
    ObservableWebViewClient(prefs), FollowTextInterface {
    /**
     * When this is non-null, every page this client finishes becomes a table of contents instead
     * of an article.
     */
    var tocEntries: List<Entity>? = null
    private var assetLoader: WebViewAssetLoader? = null

    /**
     * Built once and cached, using the application context rather than the view's.
     */
    private fun loader(context: Context) = assetLoader ?: WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context.applicationContext))
        .addPathHandler("/dly/") { path ->
            File(model.provider.directory, path).takeIf { it.isFile }?.let {
                // The MIME type is guessed from the file name, and the encoding is left null.
                WebResourceResponse(URLConnection.guessContentTypeFromName(it.name), null, it.inputStream())
            }
        }
        .build().also { assetLoader = it }

    /**
     * Requests outside the loader's domain and paths get null and load normally.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        loader(view.context).shouldInterceptRequest(request.url)

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        val entries = tocEntries
        // The contents JSON is the configuration plus an entries array built with the same entity
        // JSON as articles.
        if (entries == null) showEntity(view)
        else view.evaluateJavascript("reader.showToc(${configuration().put("entries", JSONArray(entries.map { json(it) }))})", null)
    }

    fun showEntity(view: WebView) {
        // A view without an integer tag, or an index with no entity, is left unchanged.
        val entity = model.entityAt(view.tag as? Int ?: return) ?: return
        // Only articles carry model.theme; the table of contents does not.
        val data = configuration().put("entity", json(entity)).put("theme", model.theme)
        view.evaluateJavascript("reader.show($data)", null)
    }

    /** The appearance, font size and dyslexia font of the reader's preferences. */
    fun configuration(): JSONObject =
        JSONObject().put("appearance", appearance).put("fontSize", fontSize).put("fontDys", fontDys)

    /**
     * page becomes a JSON array, and images and tips become arrays of small objects with their
     * ids.
     */
    private fun json(entity: Entity) = JSONObject()
        .put("id", entity.id).put("title", entity.title).put("section", entity.section)
        .put("page", JSONArray(entity.page)).put("text", entity.text)
        .put("images", JSONArray(entity.images.map {
            // src is appended to DLY_URL, so a src of x.jpg is fetched from /dly/x.jpg and served
            // from the issue directory.
            JSONObject().put("id", it.id).put("url", DLY_URL + it.src).put("caption", it.caption)
        }))
        .put("tips", JSONArray(entity.tips.map { JSONObject().put("id", it.id).put("text", it.text) }))

    /** The text that text-to-speech reads for the entity. */
    fun getText(index: Int, callback: ValueCallback<String>) {
        val entity = model.entityAt(index)
        // Title and text are joined by a newline. A missing entity gives an empty string, and a
        // missing title gives just the text.
        callback.onReceiveValue(listOfNotNull(entity?.title, entity?.text).joinToString("\n"))
    }

    /**
     * Only the given web view highlights, and the seconds are written as they are, for example
     * reader.highlight(1.5).
     */
    override fun timeInterval(seconds: Float, webView: WebView) =
        webView.evaluateJavascript("reader.highlight($seconds)", null)

    /**
     * Every subscribed page is sent the negative time that ends the highlight.
     */
    override fun disableHighlight() = observers.forEach { it.evaluateJavascript("reader.highlight(-1)", null) }

    companion object {
        /**
         * This is the loader's default domain, so these URLs come back through
         * shouldInterceptRequest.
         */
        const val DLY_URL = "https://appassets.androidplatform.net/dly/"
    }
}
