/*
 * Robolectric tests of article mode: paging through entities, the filtered and full tables of
 * contents, images, tips, rotation, recreation and bonuses. Helpers reach into the open reader.
 * tab selects a segment, mode reads the reading mode, pager and page find the article RecyclerView
 * and a page's web view, and entity reads the current entity index. event polls the base's events
 * for one label, because logging can arrive late. touch sends taps to the activity at a fixed
 * point. move feeds horizontal positions to the pager's intercept method to see whether it claims
 * a swipe.
 */
package com.elvavia.pdfreader

import android.content.res.Configuration
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.ui.ImageActivity
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.articlefragment.FilteredTocFragment
import com.elvavia.pdfreader.ui.articlefragment.ObserverWebView
import com.elvavia.pdfreader.ui.articlefragment.PagerRecyclerView
import com.elvavia.pdfreader.ui.articlefragment.TocActivity
import com.elvavia.pdfreader.ui.articlefragment.TocView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ArticleTest : ReaderTestBase() {
    /**
     * Tab 0 opens the full contents and tab 3 article mode.
     */
    private fun ReaderActivity.tab(i: Int) { findViewById<TabLayout>(R.id.segmentControl).getTabAt(i)!!.select(); idle(100) }
    private fun ReaderActivity.mode() = readerViewModel.readerModel.readingMode.value
    private fun ReaderActivity.pager() = findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Only works for a position that is currently laid out.
     */
    private fun ReaderActivity.page(i: Int) = pager().layoutManager!!.findViewByPosition(i)!!.findViewById<ObserverWebView>(R.id.webview)
    private fun ReaderActivity.entity() = fragarticle!!.model.currentEntityIndex
    /**
     * Tries up to 100 times, 20 ms apart, about two seconds in all, and returns null if no event
     * with that label appears.
     */
    private fun event(action: String, label: String): android.os.Bundle? {
        repeat(100) { events(action).firstOrNull { it.getString("label") == label }?.let { return it }; Thread.sleep(20) }
        return null
    }
    private fun touch(r: ReaderActivity, action: Int) = SystemClock.uptimeMillis().let {
        // Down and event time are both now, the point is x 200 and y 400, and there is no meta
        // state.
        r.dispatchTouchEvent(MotionEvent.obtain(it, it, action, 200f, 400f, 0))
    }
    private fun move(rv: RecyclerView, action: Int, x: Float) = SystemClock.uptimeMillis().let {
        // Returns whether the pager intercepts, which means it takes the drag instead of the page.
        rv.onInterceptTouchEvent(MotionEvent.obtain(it, it, action, x, 400f, 0))
    }

    @Test fun articlesPageThroughEntities() {
        val r = open().get()
        r.tab(3)
        assertEquals(ModeType.ARTICLE, r.mode())
        val rv = r.pager()
        // Four entities give four pages, indices 0 to 3.
        assertEquals(4, rv.adapter!!.itemCount)
        // Jumping straight to the last entity must log open_article for it.
        r.fragarticle!!.model.currentEntityIndex = 3
        idle()
        val e = event("open_article", "Lighthouses")!!
        assertEquals(listOf("Culture", "3"), listOf(e.getString("section"), e.getString("page_number")))
        // Entity index 3 sits on PDF page index 2, reported as page number 3.
        assertEquals(2, r.fragarticle!!.model.currentPdfPageIndex)
        move(rv, MotionEvent.ACTION_DOWN, 300f)
        // A 100 px drag is not taken while the page has not reached its edge.
        assertFalse(move(rv, MotionEvent.ACTION_MOVE, 200f))
        // Calls the protected onOverScrolled with clampedX true, as a web view clamped at its
        // horizontal edge would.
        WebView::class.java.getDeclaredMethod("onOverScrolled", Int::class.java, Int::class.java, Boolean::class.java, Boolean::class.java)
            .apply { isAccessible = true }.invoke(r.page(3), 0, 0, true, false)
        // After the edge is reached, the same drag is intercepted.
        assertTrue(move(rv, MotionEvent.ACTION_MOVE, 100f))
    }

    @Test fun filteredTocOpensChosenArticle() {
        val r = open(toc = true).get()
        // On PDF page index 1, the article tab shows the contents filtered to that page, with two
        // articles.
        r.fragpdf!!.setPageIndex(1)
        idle()
        r.tab(3)
        fun toc() = r.supportFragmentManager.findFragmentByTag("fragment_filtered_toc") as FilteredTocFragment?
        assertEquals("2 articles", toc()!!.requireView().findViewById<TextView>(R.id.toolbar_title).text.toString())
        // Closing the filtered list removes it and returns to PDF mode.
        toc()!!.requireView().findViewById<Toolbar>(R.id.toolBar).menu.performIdentifierAction(R.id.close, 0)
        idle()
        assertNull(toc())
        assertEquals(ModeType.PDF, r.mode())
        r.tab(3)
        // Choosing a3 switches to article mode at entity index 2 and removes the list.
        toc()!!.tocView.onEntryClicked("a3")
        idle(100)
        assertEquals(ModeType.ARTICLE, r.mode())
        assertEquals(2, r.entity())
        assertNull(toc())
    }

    @Test fun tocActivityReturnsChosenArticle() {
        val c = open(toc = true)
        val r = c.get()
        // With a table of contents, tab 0 is visible and starts TocActivity.
        assertEquals(View.VISIBLE, r.findViewById<TabLayout>(R.id.segmentControl).getTabAt(0)!!.view.visibility)
        r.tab(0)
        val intent = shadowOf(r).nextStartedActivity
        assertEquals(TocActivity::class.java.name, intent.component!!.className)
        // A device writes the extras to a Parcel; the contents get a copy.
        val parcel = android.os.Parcel.obtain().apply { writeBundle(intent.extras); setDataPosition(0) }
        intent.replaceExtras(parcel.readBundle(javaClass.classLoader))
        // After the round trip, TocActivity gets its own copy of the model, not the reader's
        // object.
        assertNotNull(intent.getSerializableExtra("model"))
        // Opening the contents logs exactly one click_summary_panel event.
        assertEquals(1, events("click_summary_panel").size)
        val toc = Robolectric.buildActivity(TocActivity::class.java, intent).setup().get()
        (shadowOf(toc.findViewById<WebView>(R.id.webview)).getJavascriptInterface("Toc") as TocView).onEntryClicked("a4")
        idle()
        val back = shadowOf(toc).nextStartedActivity
        assertEquals("a4", back.getStringExtra("entityId"))
        // Delivers the result as a new intent to the same reader, and a4 opens at entity index 3.
        c.newIntent(back)
        idle(100)
        assertEquals(ModeType.ARTICLE, r.mode())
        assertEquals(3, r.entity())
    }

    @Test fun imageTapOpensImage() {
        val r = open().get()
        r.tab(3)
        // The JSON names the entity and image, as the page sends it.
        r.articleJsInterface.onItemClicked("""{"entityId":"a1","imageId":"i1"}""")
        val intent = shadowOf(r).nextStartedActivity
        // ImageActivity receives a serialised view model.
        assertNotNull(intent.getSerializableExtra("viewModel"))
        val image = Robolectric.buildActivity(ImageActivity::class.java, intent).setup().get()
        // The caption and a decoded bitmap come from the issue's files.
        assertEquals("The new ferry", image.findViewById<TextView>(R.id.caption).text.toString())
        assertNotNull((image.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap)
    }

    @Test fun tipsReachDelegateAndKeepBars() {
        val r = open().get()
        // Clearing the logs lets the parse error check see only this test's entries.
        val logs = FirebaseCrashlytics.getInstance().logs.apply { clear() }
        r.articleJsInterface.onTipActionClicked("""{"entityId":"a1","tip":"t1"}""")
        // Malformed JSON reaches no delegate and is logged.
        r.articleJsInterface.onTipActionClicked("nope")
        assertEquals(listOf("a1" to "t1"), tips)
        assertTrue(logs.any { "parse error" in it })
        val bars = r.findViewById<View>(R.id.top_container)
        // A tap that straddles onTipShow leaves the bars visible and lets the pager take swipes.
        touch(r, MotionEvent.ACTION_DOWN)
        r.articleJsInterface.onTipShow("{}")
        touch(r, MotionEvent.ACTION_UP)
        idle(500)
        assertEquals(View.VISIBLE, bars.visibility)
        assertTrue(PagerRecyclerView.bypassWebviewGesture)
        r.articleJsInterface.onTipHide("{}")
        assertFalse(PagerRecyclerView.bypassWebviewGesture)
        // After onTipHide, a plain tap toggles the bars again and hides them.
        touch(r, MotionEvent.ACTION_DOWN)
        touch(r, MotionEvent.ACTION_UP)
        idle(500)
        assertNotEquals(View.VISIBLE, bars.visibility)
    }

    @Test fun turningTheDeviceKeepsTheReaderAndItsArticles() {
        val c = open()
        val r = c.get()
        r.tab(3)
        // The landscape change keeps the same activity, mode and page count.
        RuntimeEnvironment.setQualifiers("+land")
        c.configurationChange(Configuration(app.resources.configuration))
        assertSame(r, c.get())
        assertEquals(ModeType.ARTICLE, r.mode())
        assertEquals(4, r.pager().adapter!!.itemCount)
    }

    /** Restored after the system ended it, with the contents and the sheet open: the reader is built again. */
    @Test fun restoringTheReaderWithItsDialogsOpenBuildsItAgain() {
        val c = open(toc = true)
        c.get().fragpdf!!.setPageIndex(1)
        idle()
        c.get().tab(3)
        c.get().findViewById<View>(R.id.btn_accessibility).performClick()
        idle()
        // Recreated with the filtered contents and the sheet open, only the PDF and article
        // fragments come back.
        c.recreate()
        idle()
        val fragments = c.get().supportFragmentManager.fragments
        assertEquals(listOf("PdfReaderFragment", "ArticleXmlFragment"), fragments.map { it.javaClass.simpleName })
        // The sheet can be opened again after the reader is rebuilt.
        c.get().findViewById<View>(R.id.btn_accessibility).performClick()
        idle()
        assertNotNull(c.get().supportFragmentManager.findFragmentByTag("BottomSheet"))
        c.get().tab(3)
        assertEquals(ModeType.ARTICLE, c.get().mode())
    }

    @Test fun bonusesFollowReading() {
        val r = open().get()
        // Bonuses are opened once at start, with the first article's id.
        assertEquals(listOf("open [a1]"), bonusCalls.filter { it.startsWith("open") })
        r.tab(3)
        // A time of 1500 for a1 highlights its page at 1.5 seconds, and a negative time ends the
        // highlight.
        bonusClosure!!(1500, mapOf("entityId" to "a1"))
        val web = shadowOf(r.page(0))
        assertEquals("reader.highlight(1.5)", web.lastEvaluatedJavascript)
        bonusClosure!!(-1, mapOf("entityId" to "a1"))
        assertTrue(web.lastEvaluatedJavascript.startsWith("reader.highlight(-"))
        // The reading position reached the delegate as page [0] and article a1.
        assertTrue(bonusCalls.containsAll(listOf("page [0]", "article a1")))
    }
}
