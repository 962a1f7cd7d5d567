/*
 * Drives the reader's bar controls (bookmark, search, share and the page grid) and checks what
 * each changes in the reader's model, the toolbar menu and the delegate calls recorded by
 * ReaderTestBase. Each test opens the sample issue with open() and acts through click or search,
 * which idle the main looper so posted work has run before the asserts. Article mode is entered by
 * setting the reading mode directly. The grid test also builds SplitViewActivity from the intent
 * the reader starts, then hands the grid's reply back to the reader with newIntent.
 */
package com.elvavia.pdfreader

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.SplitViewActivity
import com.elvavia.pdfreader.ui.SplitViewType
import com.elvavia.pdfreader.ui.pdffragment.applyTheme
import com.pspdfkit.configuration.theming.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MenuTest : ReaderTestBase() {
    /**
     * Clicks the view with that id, then runs the main looper's pending work so the asserts see
     * the click's effect.
     */
    private fun ReaderActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Reads the toolbar menu's bookmarks item; here it is visible only while a bookmark exists.
     */
    private fun ReaderActivity.bookmarksItemShown() =
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolBar).menu.findItem(R.id.mybookmark).isVisible

    /**
     * fragpdf must already be set, which happens once the reader has opened its PDF; the !! throws
     * otherwise.
     */
    private fun ReaderActivity.page() = fragpdf!!.pspdffragment.pageIndex

    /**
     * Sets the mode on the model instead of going through the tabs, then lets 100 ms of looper
     * time pass so that observers of the mode can react.
     */
    private fun ReaderActivity.articleMode() {
        readerViewModel.readerModel.readingMode.value = ModeType.ARTICLE
        idle(100)
    }

    @Test
    fun theBookmarkButtonAddsAndRemovesTheCurrentPage() {
        val reader = open().get()
        // The first click bookmarks the page shown, index 0 after opening; the second click
        // removes it, which restores the label and hides the badge.
        reader.click(R.id.btn_bookmark)
        assertEquals("Remove bookmark", reader.findViewById<TextView>(R.id.btn_bookmark).text)
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.badge).visibility)
        assertTrue(reader.bookmarksItemShown())
        reader.click(R.id.btn_bookmark)
        assertEquals("Bookmark", reader.findViewById<TextView>(R.id.btn_bookmark).text)
        assertEquals(View.INVISIBLE, reader.findViewById<View>(R.id.badge).visibility)
        assertFalse(reader.bookmarksItemShown())

        // Even in article mode the bookmark stores the PDF page index, here 2.
        reader.fragpdf!!.pspdffragment.setPageIndex(2)
        reader.articleMode()
        reader.click(R.id.btn_bookmark)
        assertEquals(listOf(2), reader.readerViewModel.readerModel.bookmarksProvider!!.bookmarks.map { it.pageIndex })
    }

    /**
     * Opens the search dialog, types the query into the first EditText of the dialog's view tree
     * and confirms with the positive button.
     */
    private fun ReaderActivity.search(query: String) {
        click(R.id.btn_search)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEdit(dialog.window!!.decorView)!!.setText(query)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Depth-first walk in child order that returns the first EditText found, or null when the tree
     * holds none.
     */
    private fun findEdit(view: View): EditText? = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEdit(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun searchShowsAPageHoldingTheQueryInPdfMode() {
        val reader = open().get()
        reader.articleMode()
        // Of the sample pages, only pageTexts[2] contains "lighthouses", so a hit lands on index 2
        // and switches back to PDF mode. "zebra" matches nothing, so the page stays at 2.
        reader.search("lighthouses")
        assertEquals(ModeType.PDF, reader.readerViewModel.readerModel.readingMode.value)
        assertEquals(2, reader.page())
        reader.search("zebra")
        assertEquals(2, reader.page())
    }

    @Test
    fun shareHandsTheCallerThePagesOrTheArticle() {
        val reader = open().get()
        // The PDF share reports the 0-based index [0]. The article share reports a1's title, its
        // section and its page as written in the XML, [1].
        reader.click(R.id.btn_shared)
        assertEquals("[0]", shared.last()["page"])
        reader.articleMode()
        reader.click(R.id.btn_shared)
        assertEquals("Harbour news", shared.last()["title"])
        assertEquals("Local", shared.last()["section"])
        assertEquals("[1]", shared.last()["page"])
    }

    @Test
    fun thePageGridShowsThePagesAndBringsTheReaderToTheChosenOne() {
        val controller = open()
        val reader = controller.get()
        // With the night theme, the intent to the grid carries invertedColor true.
        reader.fragpdf!!.applyTheme(ThemeMode.NIGHT)
        // Leaves one bookmark, on page 0, so the BOOKMARKS grid built from the intent lists one
        // tile.
        reader.click(R.id.btn_bookmark)
        shadowOf(reader).clickMenuItem(R.id.mybookmark)
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals(SplitViewType.BOOKMARKS, intent.getSerializableExtra("filter"))
        assertTrue(intent.getBooleanExtra("invertedColor", false))
        assertTrue(events("open_splitview").isNotEmpty())

        val grid = Robolectric.buildActivity(SplitViewActivity::class.java, intent).setup().get()
        assertEquals(1, grid.findViewById<RecyclerView>(R.id.grid).adapter!!.itemCount)
        // The same intent with the ALL filter lists every page of the sample, four tiles.
        intent.putExtra("filter", SplitViewType.ALL)
        val all = Robolectric.buildActivity(SplitViewActivity::class.java, intent).setup().get()
        idle()
        val tiles = all.findViewById<RecyclerView>(R.id.grid)
        assertEquals(4, tiles.adapter!!.itemCount)
        // Tile 3 is the last page. The grid's reply is passed to the reader's controller as a new
        // intent, which moves the reader to index 3.
        tiles.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        controller.newIntent(shadowOf(all).nextStartedActivity)
        idle()
        assertEquals(3, reader.page())
        // Back to the page already shown: no page in between is announced.
        val calls = bonusCalls.size
        tiles.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        controller.newIntent(shadowOf(all).nextStartedActivity)
        idle()
        assertEquals(calls, bonusCalls.size)
    }
}
