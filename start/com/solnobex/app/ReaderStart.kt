/*
 * Opens the sample issue in ReaderActivity with the contents tab enabled and prints a summary of
 * the screen at three steps: after opening, after moving to index 2 and after selecting the
 * article tab. Its delegates print their calls instead of recording them. The main looper is idled
 * before each print so that posted updates appear in it.
 */
package com.solnobex.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.delegate.ReaderBonusDelegate
import com.elvavia.pdfreader.ui.delegate.ReaderDelegate
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start in its host (Robolectric): the manifest's application is created, then the
 * reader opens a sample issue through its start contract and the screen is printed.
 * Run: mvn -B test -Dtest=ReaderStart
 */
@RunWith(RobolectricTestRunner::class)
class ReaderStart {
    /**
     * Prints each delegate call to standard output, so the run shows what a host would receive.
     */
    private val readerDelegate = object : ReaderDelegate {
        override fun themeRxe(): Uri = Uri.EMPTY
        override fun shared(values: Map<String, String>) = println("delegate shared: $values")
        override fun onTipClicked(entityId: String, tip: String) = println("delegate tip: $entityId $tip")
    }
    private val bonusDelegate = object : ReaderBonusDelegate {
        override fun openBonuses(bonuses: List<Map<String, Any?>>, closure: ((Long, Map<String, Any?>) -> Unit)?) =
            println("bonus delegate: openBonuses $bonuses")
        override fun changeArticle(id: String, modeChanged: Boolean) = println("bonus delegate: changeArticle $id")
        override fun changePage(pages: List<Int>, modeChanged: Boolean) = println("bonus delegate: changePage $pages")
    }

    @Test
    fun start() {
        println("application: ${RuntimeEnvironment.getApplication().javaClass.name}")
        val (pdf, xml) = SampleIssue.write(Files.createTempDirectory("issue").toFile())
        ReaderActivity.setDelegates(readerDelegate, bonusDelegate)
        val intent = Intent(RuntimeEnvironment.getApplication(), ReaderActivity::class.java)
            .putExtra("pdf", pdf.path).putExtra("xml", xml.path).putExtra("id", "sample").putExtra("toc", true)
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        printScreen(reader, "opened")
        // Index 2 is the third page, hence the "page 3" label of the print that follows.
        reader.fragpdf!!.setPageIndex(2)
        shadowOf(Looper.getMainLooper()).idle()
        printScreen(reader, "page 3")
        // Tab 3 is the article tab; selecting it switches the reader to article mode.
        reader.findViewById<TabLayout>(R.id.segmentControl).getTabAt(3)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        printScreen(reader, "article tab")
    }

    /**
     * Prints the toolbar title, the mode, the page label, the texts of the visible tabs only, the
     * article tab's text and the state's entity title. The title prints as null when there is no
     * state or entity.
     */
    private fun printScreen(reader: ReaderActivity, step: String) {
        val tabs = reader.findViewById<TabLayout>(R.id.segmentControl)
        val visibleTabs = (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }
            .filter { it.view.visibility == View.VISIBLE }.map { it.text }
        val page = (reader.fragpdf!!.pspdffragment.view as TextView).text
        println("[$step] title=${reader.findViewById<Toolbar>(R.id.toolBar).title} mode=${reader.readerViewModel.readerModel.readingMode.value} " +
            "page label=$page tabs=$visibleTabs article tab=${tabs.getTabAt(3)!!.text} " +
            "article=${reader.state?.entity?.title}")
    }
}
