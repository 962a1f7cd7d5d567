/*
 * Covers the reader's opening and closing, page changes, how the bars react to taps, swipes and
 * window insets, the tab row and the menu dialogs. Touch events are synthesized with a shared down
 * time so the activity sees them as one gesture. idle(millis) advances the main looper's clock,
 * which lets delayed hides and animations run at chosen moments. Analytics events and user
 * properties are read back from FirebaseAnalytics to check what the reader logged.
 */
package com.elvavia.pdfreader

import android.graphics.Insets
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.TextView
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.ui.HelpActivity
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.SplitViewActivity
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ReaderTest : ReaderTestBase() {
    private fun ReaderActivity.tabs() = findViewById<TabLayout>(R.id.segmentControl)
    /**
     * The PDF fragment's view is a TextView holding the 1-based page number, e.g. "2" at index 1.
     */
    private fun ReaderActivity.pageLabel() = (fragpdf!!.pspdffragment.view as TextView).text.toString()
    private fun ReaderActivity.barsVisible() = findViewById<View>(R.id.top_container).visibility == View.VISIBLE

    /**
     * Every event of one gesture carries the ACTION_DOWN's down time, while the event time is the
     * current uptime.
     */
    private fun ReaderActivity.touch(action: Int, x: Float, y: Float, downTime: Long) =
        dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0))

    /**
     * Drags from (150, 200) by (dx, dy) in five equal moves and lifts at the end point. For dx =
     * -120 the moves pass x = 126, 102, 78, 54 and 30.
     */
    private fun ReaderActivity.swipe(dx: Float, dy: Float) {
        val down = SystemClock.uptimeMillis()
        touch(MotionEvent.ACTION_DOWN, 150f, 200f, down)
        for (step in 1..5) touch(MotionEvent.ACTION_MOVE, 150f + dx * step / 5, 200f + dy * step / 5, down)
        touch(MotionEvent.ACTION_UP, 150f + dx, 200f + dy, down)
    }

    @Test
    fun openingShowsTheFirstPdfPageAndLeavingClosesTheReader() {
        val controller = open()
        val reader = controller.get()
        assertEquals(ModeType.PDF, reader.readerViewModel.readerModel.readingMode.value)
        assertEquals("1", reader.pageLabel())
        assertEquals("sample", reader.title)
        assertEquals(1, events("open_reader").size)
        // READING_DOCUMENT is "DLY_" followed by the id extra, and it becomes an empty string once
        // the activity is destroyed.
        assertEquals("DLY_sample", FirebaseAnalytics.getInstance(app).userProperties["READING_DOCUMENT"])
        controller.pause().stop().destroy()
        assertEquals(1, events("close_reader").size)
        assertEquals("", FirebaseAnalytics.getInstance(app).userProperties["READING_DOCUMENT"])
    }

    @Test
    fun aPageChangeIsLoggedAndRefreshesTheBars() {
        val reader = open().get()
        // Index 1 shows label "2" and logs open_page with label and page_number both "2". The
        // article tab counts a2 and a3, the two entities on page 2. The bonus delegate gets the
        // 0-based list [1].
        reader.fragpdf!!.pspdffragment.setPageIndex(1)
        idle()
        assertEquals("2", reader.pageLabel())
        assertTrue(events("open_page").any { it.getString("label") == "2" && it.getString("page_number") == "2" })
        assertEquals("PDF_page_2_x1.0", FirebaseAnalytics.getInstance(app).userProperties["READER_VIEW"])
        assertEquals("Article(2)", reader.tabs().getTabAt(3)!!.text)
        assertEquals("page [1]", bonusCalls.last())
    }

    @Test
    fun aTapTogglesTheBarsAndSwipesHideThem() {
        val reader = open().get()
        val down = SystemClock.uptimeMillis()
        // A down and an up at one point with no move count as a tap; 400 ms later the bars have
        // toggled to hidden.
        reader.touch(MotionEvent.ACTION_DOWN, 150f, 200f, down)
        reader.touch(MotionEvent.ACTION_UP, 150f, 200f, down)
        idle(400)
        assertFalse(reader.barsVisible())
        reader.readerMenu.barMenuVisibility = true

        // A real tap on a bar's control clicks it and leaves the bars.
        val at = IntArray(2).also { reader.findViewById<View>(R.id.btn_bookmark).getLocationInWindow(it) }
        reader.touch(MotionEvent.ACTION_DOWN, at[0] + 5f, at[1] + 5f, down)
        reader.touch(MotionEvent.ACTION_UP, at[0] + 5f, at[1] + 5f, down)
        idle(400)
        assertEquals("Remove bookmark", reader.findViewById<Button>(R.id.btn_bookmark).text)
        assertTrue(reader.barsVisible())

        // After a horizontal swipe the bars are still shown at 1000 ms and gone by 2100 ms, so the
        // hide is delayed; after a vertical swipe they are gone within 10 ms.
        reader.swipe(-120f, 0f)
        idle(1000)
        assertTrue(reader.barsVisible())
        idle(1100)
        assertFalse(reader.barsVisible())
        reader.readerMenu.barMenuVisibility = true

        reader.swipe(0f, -120f)
        idle(10)
        assertFalse(reader.barsVisible())
    }

    @Test
    fun insetsSizeTheBarsAndKeepTheirControlsClearOfTheSystemBars() {
        val controller = open()
        val reader = controller.get()
        // Top system-bar inset of 24 px and bottom inset of 48 px.
        val insets = WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        val root = reader.findViewById<View>(R.id.rootView)
        root.dispatchApplyWindowInsets(insets)
        idle(150)
        val toolbar = reader.findViewById<View>(R.id.toolBar).layoutParams.height
        val tabs = reader.findViewById<View>(R.id.segmentControlContainer).height
        // The top container grows by the top inset to hold toolbar and tabs; the shadow container
        // covers only the inset and the toolbar.
        assertEquals(24 + toolbar + tabs, reader.findViewById<View>(R.id.top_container).layoutParams.height)
        assertEquals(24 + toolbar, reader.findViewById<View>(R.id.shadow_container).layoutParams.height)
        // Forces a measure and layout at the current size so the new heights are applied before
        // positions are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(root.left, root.top, root.right, root.bottom)
        // Vertical offset of a view from the root's top, both taken in window coordinates.
        fun y(id: Int) = IntArray(2).also { reader.findViewById<View>(id).getLocationInWindow(it) }[1] - IntArray(2).also { root.getLocationInWindow(it) }[1]
        assertEquals(24, y(R.id.toolBar))
        assertEquals(24 + toolbar, y(R.id.segmentControlContainer))
        val bar = reader.findViewById<View>(R.id.bottomBar)
        // The bottom bar's lower edge sits 48 px above the root's bottom, clear of the bottom
        // inset.
        assertEquals(root.height - 48, y(R.id.bottomBar) + bar.height)

        // Back in front, the system bars are hidden again with the reader's bars.
        reader.readerMenu.toggleMenu(false, 0)
        idle(10)
        // The cast to the platform InsetsController gives access to requestedVisibleTypes for the
        // check after resume.
        val system = reader.window.insetsController as android.view.InsetsController
        system.show(WindowInsets.Type.systemBars())
        controller.pause().resume()
        assertEquals(0, system.requestedVisibleTypes and WindowInsets.Type.systemBars())
    }

    @Test
    fun theTabsSwitchModesAndOpenTheGrid() {
        // toc = true makes the contents tab, index 0, visible. Tab 3 is the article tab and tab 2
        // the PDF tab. Tab 1 starts the grid, and the selection returns to tab 2.
        val reader = open(toc = true).get()
        val tabs = reader.tabs()
        assertEquals(View.VISIBLE, tabs.getTabAt(0)!!.view.visibility)
        tabs.getTabAt(3)!!.select()
        idle(100)
        assertEquals(ModeType.ARTICLE, reader.readerViewModel.readerModel.readingMode.value)
        assertEquals(3, tabs.selectedTabPosition)
        tabs.getTabAt(2)!!.select()
        idle(100)
        assertEquals(ModeType.PDF, reader.readerViewModel.readerModel.readingMode.value)
        tabs.getTabAt(1)!!.select()
        idle(100)
        assertEquals(SplitViewActivity::class.java.name, shadowOf(reader).nextStartedActivity.component!!.className)
        assertEquals(2, tabs.selectedTabPosition)
    }

    @Test
    fun withoutXmlTheArticleAndContentsTabsAreHidden() {
        // Without the xml and id extras, the contents tab and the article tab are GONE.
        val tabs = open(xml = false).get().tabs()
        assertEquals(View.GONE, tabs.getTabAt(0)!!.view.visibility)
        assertEquals(View.GONE, tabs.getTabAt(3)!!.view.visibility)
    }

    @Test
    fun theAboutDialogOpensFromTheMenuAndCloses() {
        val reader = open().get()
        shadowOf(reader).clickMenuItem(R.id.about)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.findViewById<TextView>(R.id.version).text.startsWith("PDFReader"))
        // The popup's close button dismisses the dialog.
        dialog.findViewById<Button>(R.id.btn_close_popup).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theFirstOpenOffersHelpOnce() {
        // Stores READER_FIRST_OPEN as true, so the help offer is shown; accepting it starts
        // HelpActivity, which loads the bundled help page.
        val reader = open(firstOpen = true).get()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val help = shadowOf(reader).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, help.component!!.className)
        val page = Robolectric.buildActivity(HelpActivity::class.java, help).setup().get()
        assertEquals("file:///android_asset/pdfreader/help.html", shadowOf(page.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl)

        // The default open() writes READER_FIRST_OPEN as false, so after the reset no dialog is
        // recorded.
        ShadowDialog.reset()
        open()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
