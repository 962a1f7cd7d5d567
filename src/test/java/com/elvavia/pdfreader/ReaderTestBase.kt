/*
 * Common base for the reader tests. open() writes the first-open preference, writes the sample
 * issue into a temporary folder, registers the recording delegates on ReaderActivity, builds the
 * activity up to resumed and idles. shared, tips and bonusCalls collect the delegates' calls in
 * order; bonusCalls holds strings such as "page [1]" that tests compare directly. JUnit makes a
 * new instance for each test method, so these lists start empty in every test.
 */
package com.elvavia.pdfreader

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import com.elvavia.pdfreader.core.ReaderUtils
import com.elvavia.pdfreader.core.savePrefs
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.delegate.ReaderBonusDelegate
import com.elvavia.pdfreader.ui.delegate.ReaderDelegate
import com.google.firebase.analytics.FirebaseAnalytics
import com.solnobex.app.SampleIssue
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Opens the sample issue in the reader, as a caller does, and records what the delegates get. */
@RunWith(RobolectricTestRunner::class)
abstract class ReaderTestBase {
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * Made on first use within an instance; each open() rewrites the sample files in it.
     */
    val folder: File by lazy { Files.createTempDirectory("issue").toFile() }
    val shared = mutableListOf<Map<String, String>>()
    val tips = mutableListOf<Pair<String, String>>()
    val bonusCalls = mutableListOf<String>()
    /**
     * Keeps the closure from the latest openBonuses call so that a test can invoke it.
     */
    var bonusClosure: ((Long, Map<String, Any?>) -> Unit)? = null

    val readerDelegate = object : ReaderDelegate {
        override fun themeRxe(): Uri = Uri.EMPTY
        override fun shared(values: Map<String, String>) {
            shared.add(values)
        }
        override fun onTipClicked(entityId: String, tip: String) {
            tips.add(entityId to tip)
        }
    }
    val bonusDelegate = object : ReaderBonusDelegate {
        override fun openBonuses(bonuses: List<Map<String, Any?>>, closure: ((Long, Map<String, Any?>) -> Unit)?) {
            // Records the bonuses' entity ids, e.g. "open [a1]".
            bonusCalls.add("open ${bonuses.map { it["entityId"] }}")
            bonusClosure = closure
        }
        override fun changeArticle(id: String, modeChanged: Boolean) {
            bonusCalls.add("article $id")
        }
        override fun changePage(pages: List<Int>, modeChanged: Boolean) {
            bonusCalls.add("page $pages")
        }
    }

    /**
     * The delegates are set before the activity is built, so it finds them when it starts. With
     * xml = false, both the xml and the id extras are left out. setup() carries the activity
     * through create, start and resume.
     */
    fun open(xml: Boolean = true, toc: Boolean = false, firstOpen: Boolean = false): ActivityController<ReaderActivity> {
        savePrefs(ReaderUtils.prefs(app), "READER_FIRST_OPEN", firstOpen)
        val (pdf, xmlFile) = SampleIssue.write(folder)
        ReaderActivity.setDelegates(readerDelegate, bonusDelegate)
        val intent = Intent(app, ReaderActivity::class.java).putExtra("pdf", pdf.path).putExtra("toc", toc)
        if (xml) intent.putExtra("xml", xmlFile.path).putExtra("id", "sample")
        return Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().also { idle() }
    }

    /**
     * Advances the main looper's clock by millis and runs what becomes due; with 0 it runs only
     * what is due now.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The analytics events of that action; they arrive from a background thread. */
    fun events(action: String, wait: Boolean = true): List<Bundle> {
        val analytics = FirebaseAnalytics.getInstance(app)
        // Polls up to 100 times (about 2 s) or, with wait = false, 10 times (about 200 ms),
        // sleeping 20 ms between tries; the short form checks for an absent event quickly.
        repeat(if (wait) 100 else 10) {
            // The lock is held while copying because the background thread appends to the same
            // list.
            val found = synchronized(analytics.events) { analytics.events.filter { it.first == action }.map { it.second } }
            if (found.isNotEmpty()) return found
            Thread.sleep(20)
        }
        return emptyList()
    }
}
