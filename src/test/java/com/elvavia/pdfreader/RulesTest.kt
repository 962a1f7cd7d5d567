/*
 * Checks parts of the reader mostly without the activity: parsing of the sample XML, the view
 * model's filtering by page, ReaderState's diff and equality, the article tab's title rule and the
 * article web view client's request interception. provider() rewrites the sample issue on each
 * call and parses its XML file, so every test reads fresh data.
 */
package com.elvavia.pdfreader

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.core.ReaderUtils
import com.elvavia.pdfreader.core.model.reader.ReaderState
import com.elvavia.pdfreader.core.model.xml.Entity
import com.elvavia.pdfreader.core.provider.xml.DlyXmlDataProvider
import com.elvavia.pdfreader.core.viewmodel.RxeViewModel
import com.elvavia.pdfreader.ui.articlefragment.WebViewClientRxe
import com.elvavia.pdfreader.ui.extension.setArticleSegmentTitle
import com.google.android.material.tabs.TabLayout
import com.solnobex.app.SampleIssue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : ReaderTestBase() {
    private fun provider() = DlyXmlDataProvider(SampleIssue.write(folder).second.path)

    @Test
    fun theXmlGivesEntitiesWith1BasedPagesAndBonusesWith0BasedIndexes() {
        val provider = provider()
        // Entity pages stay 1-based as written, so a4's "3 4" gives [3, 4]. The bonus's pages="1"
        // becomes pdfIndex [0].
        assertEquals(listOf("a1", "a2", "a3", "a4"), provider.entities.map { it.id })
        assertEquals(listOf(3, 4), provider.entities[3].page)
        assertEquals("images/ferry.png", provider.entities[0].images.single().src)
        assertEquals("t1", provider.entities[0].tips.single().id)
        assertEquals(listOf(0), provider.bonuses.single().pdfIndex)
        assertEquals("audio", provider.bonuses.single().bonus["type"])
        val model = RxeViewModel(provider, Uri.EMPTY)
        // Takes 0-based indexes: index 1 is page 2, which holds a2 and a3, and index 3 is page 4,
        // which holds only a4.
        assertEquals(listOf("a2", "a3"), model.filteredToc(setOf(1)).map { it.id })
        assertEquals(1, model.entityCount(setOf(3)))
    }

    @Test
    fun aStateChangesWithPagesInPdfModeAndWithTheEntityInArticleMode() {
        // In PDF mode a change of pages gives PAGE_INDEX and the same pages give OTHER. In article
        // mode a page change with the same entity gives OTHER, and a new entity gives ENTITY.
        val pdf = ReaderState(listOf(0), mode = ModeType.PDF)
        assertEquals(ReaderState.StateDiffType.OTHER, pdf.diff(ReaderState(listOf(0), mode = ModeType.PDF)))
        assertEquals(ReaderState.StateDiffType.PAGE_INDEX, pdf.diff(ReaderState(listOf(1), mode = ModeType.PDF)))
        val article = ReaderState(listOf(1), mode = ModeType.ARTICLE, entity = Entity("a2"))
        assertEquals(ReaderState.StateDiffType.OTHER, article.diff(ReaderState(listOf(2), mode = ModeType.ARTICLE, entity = Entity("a2"))))
        assertEquals(ReaderState.StateDiffType.ENTITY, article.diff(ReaderState(listOf(1), mode = ModeType.ARTICLE, entity = Entity("a3"))))
        // Labels take no part in equality, so none in the hash either.
        assertEquals(1, setOf(pdf, ReaderState(listOf(0), listOf("i"), ModeType.PDF)).size)
    }

    @Test
    fun theArticleTabCountsUpToThree() {
        val reader = open().get()
        val tab = reader.findViewById<TabLayout>(R.id.segmentControl).getTabAt(3)!!
        // A count of 3 shows "Article(3)", a count above 3 shows "(3+)", and no argument shows
        // "Article".
        reader.setArticleSegmentTitle(3)
        assertEquals("Article(3)", tab.text)
        reader.setArticleSegmentTitle(4)
        assertEquals("(3+)", tab.text)
        reader.setArticleSegmentTitle()
        assertEquals("Article", tab.text)
    }

    @Test
    fun theArticlePageAndTheIssueImagesAreServedAndNothingElse() {
        val client = WebViewClientRxe(RxeViewModel(provider(), Uri.EMPTY), ReaderUtils.prefs(app))
        val view = WebView(app)
        // Minimal GET request for the main frame, in which only the URL varies.
        fun get(url: String) = client.shouldInterceptRequest(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        // The article page's asset URL is answered with HTML containing "window.reader". A path
        // under DLY_URL is served from the issue folder, here as image/png. A missing file and a
        // foreign host both return null.
        val page = get("https://appassets.androidplatform.net/assets/@example-vendor/reader-xml-entity/dist/index-example-android.html")
        assertTrue(page!!.data.readBytes().decodeToString().contains("window.reader"))
        assertEquals("image/png", get(WebViewClientRxe.DLY_URL + "images/ferry.png")!!.mimeType)
        assertNull(get(WebViewClientRxe.DLY_URL + "images/none.png"))
        assertNull(get("https://example.com/"))
    }
}
