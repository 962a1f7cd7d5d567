/*
 * Shows the reader's entities as horizontally paged items in a RecyclerView and keeps the model's
 * current entity index and the scroll position in step both ways. The index is a LiveData observed
 * from onStart; each change scrolls the list and, while the fragment is visible, resets speech and
 * logs an analytics event. Speech is driven by the ttsIsActive flag: turning it on fetches the
 * current entity's text asynchronously from the web view client, and when that text finishes,
 * speech either advances to the next entity or switches itself off.
 */
package com.elvavia.pdfreader.ui.articlefragment

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.core.ReaderUtils
import com.elvavia.pdfreader.core.delegate.ArticleAnalyticsDelegate
import com.elvavia.pdfreader.core.delegate.ArticleEvent
import com.elvavia.pdfreader.core.model.reader.AccessibilityModel
import com.elvavia.pdfreader.core.model.xml.Entity
import com.elvavia.pdfreader.core.provider.xml.Text2Speech
import com.elvavia.pdfreader.core.viewmodel.RxeViewModel
import com.elvavia.pdfreader.ui.AccessibilityBottomSheetDialogFragment
import com.elvavia.pdfreader.ui.delegate.JavascriptActionDelegate

class ArticleXmlFragment(model: RxeViewModel) : Fragment() {

    var model: RxeViewModel = model
    private var snapHelper:
            PagerSnapHelper? = null
    internal var analytics: ArticleAnalyticsDelegate? = null
    internal var webViewClient: ObservableWebViewClient? = null
    internal var tts: Text2Speech? = null
    /**
     * When true, finished speech moves to the next entity and speaks it; when false, speech ends
     * after one entity.
     */
    internal var continuousTTS = true
    /** The latest request for text to speak; a stop or a later start makes earlier ones stale. */
    private var ttsRequest = 0
    var jsDelegate: JavascriptActionDelegate? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.pdfreader_fragment_article,
            container,
            false
        )
    }

    private fun refreshAccessibilitySheet() {
        (activity?.supportFragmentManager?.fragments?.find {
            it is AccessibilityBottomSheetDialogFragment
        } as? AccessibilityBottomSheetDialogFragment)?.let {
            // The sheet's model learns that speech ended, so its later updates don't restart it.
            it.viewModel.onActiveTTS(ttsIsActive)
            it.refreshBtnTTS(ttsIsActive)
        }
    }

    /**
     * The setter runs on every assignment, even of an unchanged value: true calls startTTS, which
     * ignores the call while speech runs; false stops speech and, on the UI thread, updates any
     * open accessibility sheet.
     */
    internal var ttsIsActive = false
        set(value) {
            field = value
            if (value) startTTS()
            else {
                stopTTS()
                activity?.runOnUiThread {
                    refreshAccessibilitySheet()
                }
            }
        }

    /**
     * Speech is stopped before the client references are dropped and the model's provider is
     * released.
     */
    override fun onDestroy() {
        stopTTS()
        model.currentEntityIndex().removeObservers(this)
        webViewClient = null
        analytics = null
        jsDelegate = null
        model.provider.release()
        onDetach()
        super.onDestroy()
    }

    /**
     * Clears the adapter, snap helper and layout manager, so the next onStart finds a null adapter
     * and builds both again for the new view.
     */
    override fun onDestroyView() {
        model.currentEntityIndex().removeObservers(this)
        val rv = this.view
            ?.findViewById<PagerRecyclerView>(R.id.recyclerView)
        rv?.let {
            (it.adapter as? RxeAdapter)?.clear()
            it.adapter = null
            snapHelper?.let { it1 -> it1.attachToRecyclerView(null) }
            snapHelper = null
            it.layoutManager = null
            it.removeAllViewsInLayout()
            it.removeAllViews()

        }
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Speech is switched off whenever the fragment is not visible; on showing, the current
        // entity is announced again.
        if (!isVisible) ttsIsActive = false
        announceCurrentEntity(!hidden)
    }

    override fun onStart() {
        super.onStart()
        // The client needs the application context, so without an activity it stays null,
        // setupAdapter assigns a null adapter, and a later onStart tries again.
        if (webViewClient == null)
            webViewClient = activity?.applicationContext?.let {
                WebViewClientRxe(
                    model,
                    ReaderUtils.prefs(it)
                )
            }
        view?.findViewById<PagerRecyclerView>(R.id.recyclerView)?.run {
            if (adapter == null) {
                setupAdapter(this)
                setupLayoutManager(this)
            }
        }
        // Removing first keeps repeated onStart calls from registering a second observer on the
        // same index.
        model.currentEntityIndex().removeObservers(this)
        model.currentEntityIndex().observe(this) { onEntityIndexChanged(it) }
    }

    override fun onStop() {
        super.onStop()
        stopTTS()
        // Besides stopping again, setting the flag updates the accessibility sheet so it shows
        // speech as off.
        ttsIsActive = false
    }

    /**
     * Moves the reader to the given entity when it differs from the current one.
     */
    fun setEntityIndex(index: Int) {
        val previous = model.currentEntityIndex().value
        // A request is ignored while the index has no value yet or already equals the given one.
        if (previous != null && previous != index)
            model.currentEntityIndex = index
    }

    /**
     * Updates the model's pdf page index when it differs from the given one.
     */
    fun setPdfIndex(index: Int) {
        if (model.currentPdfPageIndex != index)
            model.currentPdfPageIndex = index
    }

    /**
     * Request the TTS engine to stop
     */
    internal fun stopTTS() {
        ttsRequest++
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        tts?.stop()
        tts?.setCompletion(null)
        tts = null
    }


    /**
     * Request TTS to start
     */
    internal fun startTTS() {
        // Does nothing while speech is running. The screen stays on until stopTTS, and the text
        // arrives later through the callback, which starts speech only if no stop or later start
        // came in between.
        if (tts != null) return
        val activity = activity ?: return
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val request = ++ttsRequest
        currentText { text ->
            if (request == ttsRequest) startTtsPlayback(activity, text)
        }
    }


    /**
     * Runs for each index change, whether it comes from a swipe, setEntityIndex or speech
     * advancing.
     */
    private fun onEntityIndexChanged(it: Int) {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView?.scrollToPosition(it)
        announceCurrentEntity(isVisible)
    }

    private fun startTtsPlayback(fragActivity: FragmentActivity, text: String) {
        // The completion clears tts first, so the guard in startTTS no longer blocks, then
        // continues on the UI thread.
        tts = Text2Speech(
            fragActivity.applicationContext,
            text
        ) {
            tts = null
            fragActivity.runOnUiThread {
                resumeOrStop()
            }
        }
    }

    private fun resumeOrStop() {
        // With maxEntityIndex 5 and current index 4, the index becomes 5 and the observer restarts
        // speech there; at index 5 the flag is switched off instead.
        if (continuousTTS
            && model.currentEntityIndex < model.maxEntityIndex
        )
            model.currentEntityIndex = model.currentEntityIndex + 1
        else ttsIsActive = false
    }

    private fun setupLayoutManager(recyclerView: PagerRecyclerView) {

        if (recyclerView.layoutManager != null) {
            return
        }

        // A fresh pool keeps at most 3 recycled views of view type 0, and up to 20 off-screen
        // items stay cached.
        recyclerView.setRecycledViewPool(RecyclerView.RecycledViewPool())
        recyclerView.recycledViewPool.setMaxRecycledViews(
            0,
            3
        )
        recyclerView.run {
            layoutManager = null
            setItemViewCacheSize(20)
            layoutManager = object :
                LinearLayoutManager(
                    activity,
                    LinearLayoutManager.HORIZONTAL,
                    false
                ) {
                // Lays out half a screen width beyond the visible area, for example 540 pixels on
                // a 1080-pixel-wide display.
                override fun getExtraLayoutSpace(state: RecyclerView.State?): Int =
                    deviceWidth / 2

                override fun onLayoutCompleted(state: RecyclerView.State?) {
                    super.onLayoutCompleted(state)
                }

                override fun onScrollStateChanged(state: Int) {
                    super.onScrollStateChanged(state)

                    // once scrolling settles, the fully visible item becomes the current entity
                    if (state != RecyclerView.SCROLL_STATE_IDLE) return

                    val visibleItem = findLastCompletelyVisibleItemPosition()
                    // The position is -1 while no item is fully visible, and the index then stays
                    // as it is.
                    if (visibleItem < 0)
                        return

                    if (model.currentEntityIndex != visibleItem)
                        model.currentEntityIndex = visibleItem
                }
            }
            // A SnapHelper refuses to attach while another fling listener is set, so the old one
            // is removed first.
            onFlingListener = null
            snapHelper?.let {
                it.attachToRecyclerView(null)
                snapHelper = null
            }
            snapHelper = PagerSnapHelper().also { it.attachToRecyclerView(recyclerView) }
        }
    }

    private fun setupAdapter(recyclerView: PagerRecyclerView) {


        recyclerView.adapter = webViewClient?.let {
            // The NIGHT appearance gives a black background and any other a white one; without a
            // web view client no adapter is set.
            recyclerView.background =
                if (it.appearance == "NIGHT") ColorDrawable(Color.BLACK)
                else ColorDrawable(Color.WHITE)
            RxeAdapter(model, it).apply {
                setJsDelegate(this@ArticleXmlFragment.jsDelegate)
            }
        }
    }

    /**
     * Synchronized on the fragment, so concurrent calls apply their three steps one after another
     * rather than interleaved.
     */
    @Synchronized
    fun changeConfiguration(accessibilityModel: AccessibilityModel) {
        this.appearanceMode()
        this.changeFontSize(accessibilityModel.fontSize)
        this.activeDysFonts(accessibilityModel.fontDys)
    }

    fun currentText(callback: ValueCallback<String>) {
        (webViewClient as? WebViewClientRxe)?.let {
            it.getText(model.currentEntityIndex, callback)
        }
    }

    /**
     * Returns the first entity with a matching id when several match, or null when none does.
     */
    fun entity(identifier: String): Entity? =
        model.provider.entities.asSequence()
            .filter { it.id == identifier }
            .toList()
            .takeIf { it.isNotEmpty() }
            ?.first()

    val deviceWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

    private fun announceCurrentEntity(newVisibility: Boolean) {
        if (!newVisibility)
            return
        // Nothing is announced when the model has no entity at the current index.
        model.entityAt(model.currentEntityIndex)?.also {
            onEntityChanged(it)
        }

    }

    private fun onEntityChanged(entity: Entity) {
        // In continuous mode, speech for the previous entity is cut and, if the flag is still on,
        // started for the new one; otherwise speech is switched off. Entities with an empty page
        // are not logged.
        if (continuousTTS)
            stopTTS()
        else ttsIsActive = false
        if (ttsIsActive && continuousTTS)
            startTTS()

        if (entity.page.isEmpty())
            return

        analytics?.apply {
            logArticleEvent(ArticleEvent.CHANGE_ENTITY, entity)
        }
    }

}
