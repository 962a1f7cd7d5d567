/*
 * Robolectric tests of the reader's accessibility sheet: theme, brightness, font size, dyslexia
 * font and text-to-speech. Each test opens a reader through the test base, optionally selects the
 * article tab, then opens the sheet with the accessibility button and acts on its views. The Js
 * shadow records every script sent to every WebView in this class. pagesGot uses those records to
 * check that each article web view received a reader.configure call with the expected JSON.
 * Preference checks read the same store the reader writes.
 */
package com.elvavia.pdfreader

import android.graphics.drawable.ColorDrawable
import android.graphics.Color
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.SeekBar
import androidx.fragment.app.DialogFragment
import com.elvavia.pdfreader.core.ReaderUtils
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.Stepper
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView

/**
 * Js replaces Robolectric's WebView shadow for every web view these tests create.
 */
@Config(shadows = [AccessibilityTest.Js::class])
class AccessibilityTest : ReaderTestBase() {
    lateinit var reader: ReaderActivity
    /**
     * Read again on each access, from the preferences the reader writes.
     */
    val prefs get() = ReaderUtils.prefs(app)

    /**
     * With article false, the reader stays in PDF mode, where the sheet hides its article-only
     * controls.
     */
    private fun start(article: Boolean = true): View {
        reader = open().get()
        if (article) article()
        return sheet()
    }

    private fun article() {
        // Tab index 3 switches the reader to article mode.
        reader.findViewById<TabLayout>(R.id.segmentControl).getTabAt(3)!!.select(); idle(100)
    }

    private fun sheet(): View {
        // The sheet appears as a dialog fragment tagged BottomSheet, and its view is returned for
        // lookups.
        reader.findViewById<View>(R.id.btn_accessibility).performClick(); idle()
        return bottomSheet().requireView()
    }

    private fun bottomSheet() = reader.supportFragmentManager.findFragmentByTag("BottomSheet") as DialogFragment

    /**
     * Walks the article fragment's view tree depth first and collects every WebView at any depth.
     */
    private fun webViews(v: View = reader.fragarticle!!.requireView()): List<WebView> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

    /** Keeps every script sent to a page. */
    @Implements(WebView::class)
    class Js : ShadowWebView() {
        // Each shadow keeps its own list, so each web view is checked separately.
        val sent = mutableListOf<String>()
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // The script is recorded before delegating, so the default shadow still tracks it as
            // well.
            sent += script; super.evaluateJavascript(script, callback)
        }
    }

    private fun pagesGot(json: String) {
        val views = webViews()
        assertTrue(views.isNotEmpty())
        // A configure object holds a single key, so the whole script text can be compared. An
        // empty list of web views fails first.
        views.forEach { assertTrue(Shadow.extract<Js>(it).sent.contains("reader.configure({$json})")) }
    }

    /**
     * Clicks a child of the receiver and runs pending work, so the click's effects can be checked
     * right away.
     */
    private fun <T : View> View.click(id: Int) = findViewById<T>(id).also { it.performClick(); idle() }

    @Test
    fun nightThemeInvertsPdfAndDarkensArticles() {
        val sheet = start()
        sheet.click<View>(R.id.pspdf__theme_night_button)
        // Night must invert the PDF, turn the pager background black and reach every article page.
        assertTrue(reader.fragpdf!!.pspdffragment.configuration.isInvertColors)
        assertEquals(Color.BLACK, (reader.findViewById<View>(R.id.recyclerView).background as ColorDrawable).color)
        pagesGot("\"appearance\":\"NIGHT\"")
        // Only the chosen theme button is activated.
        assertTrue(sheet.findViewById<View>(R.id.pspdf__theme_night_button).isActivated)
        assertFalse(sheet.findViewById<View>(R.id.pspdf__theme_default_button).isActivated)
        assertEquals("NIGHT", prefs.getString("THEME_MODE", null))
        // Not an exact count: an earlier test's late event can reach this app's loggers too.
        assertEquals("accessibility", events("open_settings").last().getString("type"))
    }

    @Test
    fun brightnessBarSetsWindowBrightness() {
        val bar = start(false).findViewById<SeekBar>(R.id.brightnessBar)
        // Full brightness shows as progress 100, and progress 40 sets the window brightness to
        // 0.4.
        assertEquals(100, bar.progress)
        bar.progress = 40
        assertEquals(0.4f, reader.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun stepperStoresAndSendsFontSizeWithinBounds() {
        val pdfSheet = start(false)
        // In PDF mode the article section is gone and the speech button is not shown.
        assertEquals(View.GONE, pdfSheet.findViewById<View>(R.id.xml_accessibility).visibility)
        assertFalse(pdfSheet.findViewById<View>(R.id.tts).isShown)
        bottomSheet().dismiss(); idle()
        article()
        val sheet = sheet()
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.xml_accessibility).visibility)
        // The default size is 15, and each a_plus step adds one, giving 16.
        assertEquals(15, sheet.findViewById<Stepper>(R.id.stepper).size)
        sheet.click<View>(R.id.a_plus)
        assertEquals(16, prefs.getInt("FONT_SIZE", 0))
        pagesGot("\"fontSize\":16")
        // Four more steps reach 20, where a_plus is disabled, so 20 is the upper bound.
        repeat(4) { sheet.click<View>(R.id.a_plus) }
        assertFalse(sheet.findViewById<View>(R.id.a_plus).isEnabled)
        // Eight steps down from 20 reach 12, where a_minus is disabled and 12 is stored.
        repeat(8) { sheet.click<View>(R.id.a_minus) }
        assertFalse(sheet.findViewById<View>(R.id.a_minus).isEnabled)
        assertEquals(12, prefs.getInt("FONT_SIZE", 0))
    }

    @Test
    fun dyslexiaSwitchStoresAndSendsFont() {
        start().click<View>(R.id.switch_dys)
        assertTrue(prefs.getBoolean("XML_FONT_DYS", false))
        pagesGot("\"fontDys\":true")
    }

    @Test
    fun ttsReadsArticlesInTurnAndStops() {
        val sheet = start()
        fun tts() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()!!)
        // The engine is ready: the text is spoken, and its end is posted to the main looper.
        fun spoken() = tts().apply { onInitListener.onInit(TextToSpeech.SUCCESS) }.lastSpokenText.also { idle() }
        // The screen is kept on only while reading.
        fun on() = reader.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0
        // The first tap starts reading the articles in order, and each spoken call ends one
        // article and moves to the next.
        sheet.click<View>(R.id.tts)
        assertTrue(on())
        assertTrue(spoken().contains("The new ferry starts in spring"))
        assertTrue(spoken().contains("Stalls open at eight"))
        // The third article is passed over unchecked. The fourth is the last, after which reading
        // stops by itself.
        spoken(); assertTrue(spoken().contains("A century of lighthouses"))
        assertFalse(on())
        assertFalse(sheet.findViewById<View>(R.id.tts).isActivated)
        // Changing the font size while speech is stopped does not restart it.
        sheet.click<View>(R.id.a_plus)
        assertFalse(on())
        // Two taps start and then stop reading, leaving the screen flag off.
        sheet.click<View>(R.id.tts); sheet.click<View>(R.id.tts)
        assertFalse(on())
        sheet.click<View>(R.id.tts)
        assertTrue(on())
        // Opening search while reading stops the engine and releases the screen.
        reader.findViewById<View>(R.id.btn_search).performClick(); idle()
        assertFalse(on())
        assertTrue(tts().isStopped)
    }
}
