/*
 * Builds the reader screen's menu: the top and bottom bars, the segment tab control, the
 * bottom-bar buttons, and the dialogs and activities they open. asMenuAction wraps the activity in
 * a MenuAction object. Its barMenuVisibility setter shows or hides both bar containers, and
 * toggleMenu queues show or hide requests through one cancelable coroutine job stored on the
 * activity. setSegmentControl detaches its tab listener while it selects a tab in code and
 * attaches it again afterwards. Bottom-bar clicks go to private handlers, and each handler first
 * calls readerInterface.tapOnAction. destroyMenu releases the listeners and the gesture detector
 * that init installs.
 */
package com.elvavia.pdfreader.ui.extension

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat

import com.google.android.material.tabs.TabLayout
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.core.ReaderUtils
import com.elvavia.pdfreader.core.TocSize
import com.elvavia.pdfreader.core.TocType
import com.elvavia.pdfreader.core.extension.event
import com.elvavia.pdfreader.core.model.xml.Entity
import com.elvavia.pdfreader.core.savePrefs
import com.elvavia.pdfreader.core.viewmodel.RxeViewModel
import com.elvavia.pdfreader.core.viewmodel.TocViewModel
import com.elvavia.pdfreader.core.viewmodel.extension.addBookmark
import com.elvavia.pdfreader.core.viewmodel.extension.getBookmarksSorted
import com.elvavia.pdfreader.core.viewmodel.extension.removeBookmarks
import com.elvavia.pdfreader.ui.AccessibilityBottomSheetDialogFragment
import com.elvavia.pdfreader.ui.HelpActivity
import com.elvavia.pdfreader.ui.MenuGesture
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.SplitViewActivity
import com.elvavia.pdfreader.ui.SplitViewType
import com.elvavia.pdfreader.ui.articlefragment.FilteredTocFragment
import com.elvavia.pdfreader.ui.articlefragment.TocActivity
import com.elvavia.pdfreader.ui.delegate.MenuAction
import com.elvavia.pdfreader.ui.pdffragment.search
import com.elvavia.pdfreader.ui.pdffragment.themeMode
import com.elvavia.pdfreader.ui.toBase1
import com.pspdfkit.ui.settings.SettingsModePicker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun ReaderActivity.aboutAlertDialog() {
    val aboutDialog = Dialog(this).apply {
        // A transparent window background leaves only the inflated layout visible, without the
        // default dialog frame behind it.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.pdfreader_about)
        setOnDismissListener {
        }
        findViewById<TextView>(R.id.version)?.text = "PDFReader 7.4\n8.3.9\n2404302352"
        findViewById<Button>(R.id.btn_close_popup)?.setOnClickListener {
            dismiss()
        }
    }
    aboutDialog.show()

}
/**
 * Each call creates a new object with its own tab listener, gesture detector and lazy animations,
 * and runs init again against the activity's views.
 */
fun ReaderActivity.asMenuAction(): MenuAction = object : MenuAction {

    // The getter checks only the top container. The setter hides both containers with INVISIBLE,
    // which keeps their layout space, so bottom_container still has a position that
    // toggleMenuOnSwipe can compare against.
    override var barMenuVisibility: Boolean
        get() = findViewById<ConstraintLayout>(R.id.top_container).visibility == View.VISIBLE
        set(value) {
            val topContainer = findViewById<ConstraintLayout>(R.id.top_container)
            val bottomContainer = findViewById<ConstraintLayout>(R.id.bottom_container)
            if (!value) {
                topContainer?.visibility = View.INVISIBLE
                bottomContainer?.visibility = View.INVISIBLE
            } else {
                // Runs before the bars appear so the selected tab and the visible tabs match the
                // current reading mode and XML state.
                setSegmentControl()
                topContainer?.visibility = View.VISIBLE
                bottomContainer?.visibility = View.VISIBLE
            }
        }

    // Reads numberOfEntity as last set by refreshNumberOfArticle. With 0 nothing happens, with 1
    // the reader switches to article mode, and with 3 it opens the filtered TOC when a TOC exists
    // or switches to article mode when none does.
    var segmentControlListener: TabLayout.OnTabSelectedListener? = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            // the article tab switches to the article reading mode or opens the filtered toc
            if (tab?.position != 3) return
            GlobalScope.launch(Dispatchers.Main) {
                when (numberOfEntity) {
                    in Int.MIN_VALUE..0 -> return@launch
                    1 -> {
                        readerViewModel.readerModel.readingMode.value = ModeType.ARTICLE
                    }
                    else -> {
                        if (!readerViewModel.readerModel.hasToc) readerViewModel.readerModel.readingMode.value = ModeType.ARTICLE
                        else openFilteredToc()
                    }
                }

                // setSegmentControl selects the tab again from the reading mode. If the filtered
                // TOC was opened instead, the mode has not changed, so the selection goes back to
                // tab 2.
                delay(50L)
                setSegmentControl()
            }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {
        }

        override fun onTabReselected(tab: TabLayout.Tab?) {
        }
    }

    override fun setSegmentControl() {
        val segmentControl = findViewById<TabLayout>(R.id.segmentControl)
        val listener = segmentControlListener
        // Detaching first keeps the selectTab call in segmentControlAt from firing onTabSelected.
        // onTabSelected calls setSegmentControl again, so that would re-enter this code.
        if (listener != null) segmentControl.removeOnTabSelectedListener(listener)

        // Tab 3 is selected for article mode. Tab 2 is selected for every other mode, including a
        // null value.
        val selectedAt = when (readerViewModel.readerModel.readingMode.value) {
            ModeType.ARTICLE -> 3
            else -> 2
        }
        segmentControlAt(selectedAt)

        // GONE, unlike INVISIBLE, also removes the tab's space from the strip.
        if (readerViewModel.tocType() == TocType.JSON) segmentControl.getTabAt(0)?.view?.visibility = View.VISIBLE
        else segmentControl.getTabAt(0)?.view?.visibility = View.GONE

        // Updates numberOfEntity, which the listener reads later when the article tab is tapped.
        refreshNumberOfArticle()
        val xmlProvider = readerViewModel.xmlProvider
        // The article tab appears only when the XML flag is set, a provider exists and its
        // entities list is non-null and non-empty.
        if (readerViewModel.readerModel.hasXML && xmlProvider != null && xmlProvider.entities?.isNotEmpty() == true) segmentControl.getTabAt(3)?.view?.visibility = View.VISIBLE
        else segmentControl.getTabAt(3)?.view?.visibility = View.GONE
        // Removing before adding leaves exactly one registration of the listener. A null listener,
        // as after destroyMenu, is never reattached.
        segmentControlListener?.let {
            segmentControl.removeOnTabSelectedListener(it)
            segmentControl.addOnTabSelectedListener(it)
        }
    }

    // Each listener is cleared before it is set. this@asMenuAction here is the ReaderActivity
    // receiver, not the MenuAction object.
    override fun setBottomBar() {
        findViewById<AppCompatButton>(R.id.btn_accessibility)?.setOnClickListener(null)
        findViewById<AppCompatButton>(R.id.btn_accessibility)?.setOnClickListener { onAccessibilityClick(this@asMenuAction, it) }
        findViewById<AppCompatButton>(R.id.btn_search)?.setOnClickListener(null)
        findViewById<AppCompatButton>(R.id.btn_search)?.setOnClickListener { onSearchClick(this@asMenuAction) }
        findViewById<AppCompatButton>(R.id.btn_bookmark)?.setOnClickListener(null)
        findViewById<AppCompatButton>(R.id.btn_bookmark)?.setOnClickListener { onBookmarkClick(this@asMenuAction) }
        findViewById<AppCompatButton>(R.id.btn_shared)?.setOnClickListener(null)
        findViewById<AppCompatButton>(R.id.btn_shared)?.setOnClickListener { onSharedClick(this@asMenuAction) }
    }

    // A horizontal swipe hides the bars after 2000 ms. A vertical swipe hides them at once.
    override fun horizontalSwipe(point: PointF) {
        toggleMenuOnSwipe(point, 2_000L)
    }
    override fun verticalSwipe(point : PointF) {
        toggleMenuOnSwipe(point, 0L)
    }
    // Acts only while the bars are visible, so swipes can hide the menu but never show it. For
    // example, with the bottom container at y=1800, a swipe at y=1900 is ignored and one at y=500
    // hides the bars.
    private fun toggleMenuOnSwipe(point : PointF, delay : Long) {
        val bottomBrCont = findViewById<ConstraintLayout>(R.id.bottom_container)
        if (barMenuVisibility &&
            (point.y < bottomBrCont.y) // ignoré lors du dessus swype si click dans le menu inférieur
        ) toggleMenu(true, delay)
    }




    override var configurationInterface: SettingsModePicker.OnModeChangedListener? = ConfigurationInterface(this@asMenuAction)

    // Inside the object literal, this is the MenuAction object. init also installs the same
    // MenuGesture as the double-tap listener.
    private var menuGesture: MenuGesture? = MenuGesture(this)

    override var gestureDetectorCompat: GestureDetectorCompat? = GestureDetectorCompat(applicationContext, menuGesture)


    // The tab listener is removed before the tabs are cleared, so clearing them no longer reaches
    // it. Setting the listener to null keeps a later setSegmentControl from attaching it again.
    override fun destroyMenu() {
        findViewById<ConstraintLayout>(R.id.rootView)?.setOnApplyWindowInsetsListener(null)
        val segmentControl = findViewById<TabLayout>(R.id.segmentControl)
        segmentControlListener?.let{  if (null != segmentControl) segmentControl.removeOnTabSelectedListener(it) }
        segmentControl?.removeAllTabs()
        segmentControlListener = null
        findViewById<AppCompatButton>(R.id.btn_accessibility)?.setOnClickListener(null)
        findViewById<AppCompatButton>(R.id.btn_search)?.setOnClickListener(null)
        findViewById<AppCompatButton>(R.id.btn_bookmark)?.setOnClickListener(null)
        findViewById<AppCompatButton>(R.id.btn_shared)?.setOnClickListener(null)
        // Detaches the double-tap callback before the detector and the gesture object are dropped.
        gestureDetectorCompat?.setOnDoubleTapListener(null)
        gestureDetectorCompat = null
        menuGesture = null
    }

    // Reapplies the system bar style that matches whether the menu bars are currently shown.
    override fun restoreStatusBarStyle() {
        setUISystemBarStyle(barMenuVisibility, window)
    }
    // Without animation, only the flag is flipped. Its setter changes visibility and reruns
    // setSegmentControl when showing.
    private fun animateMenuToggle(animated : Boolean) {
        if (!animated) {
            barMenuVisibility = !barMenuVisibility
            setUISystemBarStyle(barMenuVisibility, window)
        } else this.toggleBars()
    }


    // Cancelling the stored job means only the latest request runs. For example, a tap during the
    // 2000 ms wait after a horizontal swipe cancels the pending hide and starts its own toggle.
    override fun toggleMenu(animated: Boolean, delay : Long) {

        coroutineJob?.cancel()

        // coroutineJob belongs to the activity, so the job survives between calls on this
        // MenuAction.
        coroutineJob = with(this@asMenuAction) {
            GlobalScope.launch(Dispatchers.Main) {
                delay(delay)
                animateMenuToggle(animated)
            }
        }
    }

    private fun resizeBottomBar(windowInsets : WindowInsets) {
        val bottomBrCont = findViewById<ConstraintLayout>(R.id.bottom_container)
        val bottomBr = findViewById<ConstraintLayout>(R.id.bottomBar)
        val insets = newInsets(windowInsets)
        // The container height is the bar height plus the bottom inset. For example, a 56 px bar
        // with a 48 px inset gives a 104 px container.
        bottomBrCont.layoutParams.height = bottomBr.layoutParams.height + insets.bottom
        bottomBr.layoutParams = setMargins(insets, bottomBr.layoutParams as ConstraintLayout.LayoutParams)
    }

    // Each animation is built on first use, when toggleBars first runs in that direction.
    private val topBarUpAnimation: Animation by lazy { TopBarUpAnimation(this@asMenuAction) }
    private val bottomBarDownAnimation: Animation by lazy { BottomBarDownAnimation(this@asMenuAction) }
    private val topBarDownAnimation: Animation by lazy { TopBarDownAnimation(this@asMenuAction) }
    private val bottomBarUpAnimation: Animation by lazy { BottomBarUpAnimation(this@asMenuAction) }

    // The animation pair is chosen from the visibility before the flip. Visible bars run the
    // up/down pair that hides them, and hidden bars run the opposite pair.
    private fun toggleBars() {

        val topContainer = findViewById<ConstraintLayout>(R.id.top_container)
        val bottomContainer = findViewById<ConstraintLayout>(R.id.bottom_container)

        when {
            barMenuVisibility -> {
                topContainer?.startAnimation(topBarUpAnimation)
                bottomContainer?.startAnimation(bottomBarDownAnimation)
            }
            else -> {
                topContainer?.startAnimation(topBarDownAnimation)
                bottomContainer?.startAnimation(bottomBarUpAnimation)
            }
        }

        // The flag flips after the animations start. Its setter changes the containers' visibility
        // immediately.
        barMenuVisibility = !barMenuVisibility
        setUISystemBarStyle(barMenuVisibility, window)
    }

    // *** init
    init {
        // Double taps go to the same MenuGesture that was passed to the detector.
        gestureDetectorCompat?.setOnDoubleTapListener(menuGesture)
        // On every inset dispatch, this resizes the bottom bar and reapplies the bar style, then
        // returns the same insets it received.
        setUpWindowInsetsListener(findViewById<ConstraintLayout>(R.id.rootView)) { _, insets ->
            resizeBottomBar(insets)
            setUISystemBarStyle(barMenuVisibility, window)
            insets
        }
    }

}

/**
 * Width always wraps the content, and height defaults to wrap. Because the window is focusable and
 * outside-touchable with a background set, a tap outside dismisses it.
 */
internal fun Activity.displayPopupWindow(
        @LayoutRes layoutId: Int,
        height : Int = ViewGroup.LayoutParams.WRAP_CONTENT
) : PopupWindow {
    val popupView = findViewById<View>(R.id.menu)
    return PopupWindow(this).apply {
        contentView = layoutInflater.inflate(layoutId, null)
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        this.height = height
        setBackgroundDrawable(ContextCompat.getDrawable(this@displayPopupWindow, R.drawable.pdfreader_rect_white))
        elevation = resources.getDimension(R.dimen.pdfreader_elevation)
        isOutsideTouchable = true
        isFocusable = true
        showAsDropDown(popupView, 0, 0)
        showAtLocation(contentView, Gravity.CENTER, 0, 0)
    }
}

/**
 * Does nothing without reader state. The !! requires an XML provider, which setSegmentControl also
 * requires before it shows the article tab. The theme falls back to Uri.EMPTY when no delegate or
 * theme is available.
 */
internal fun ReaderActivity.openFilteredToc() {
    val readerState = state ?: return
    val xmlProvider = readerViewModel.xmlProvider!!
    val model = RxeViewModel(xmlProvider, readerDelegate ?.get() ?.themeRxe() ?: Uri.EMPTY)
    // Limits the TOC to entries for the pages currently on screen.
    val tocPages = model.filteredToc(readerState.pages.toSet())

    val tocModel = TocViewModel(TocSize.FILTERED, tocPages)
    tocModel.goto().observe(this, tocObserver)
    var articleFrag: FilteredTocFragment? = FilteredTocFragment.newInstance(tocModel, model, readerState.pages)
    articleFrag ?. show(supportFragmentManager, "fragment_filtered_toc")
    // Running pending transactions now creates the fragment's dialog. Without this, dialog would
    // still be null and no dismiss listener would be set.
    supportFragmentManager.executePendingTransactions()

    // On dismiss, this resets the target entity and detaches tocObserver from the short-lived
    // TocViewModel. It also clears its own listener before dismiss() so it does not run again.
    articleFrag?.dialog?.setOnDismissListener {
        tocModel.setEntityToGo()
        tocModel.goto().removeObserver(tocObserver)
        articleFrag?.dialog?.setOnDismissListener(null)
        articleFrag?.dismiss()
        articleFrag = null
    }
}

internal fun ReaderActivity.openSplitView(filter : SplitViewType = SplitViewType.ALL) {
    // False when any link in the PDF fragment chain is null.
    val isInvertedColor = fragpdf
            ?.pspdffragment
            ?.configuration
            ?.isInvertColors == true
    with (Intent(this@openSplitView , SplitViewActivity::class.java)){
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra("filter",  filter)
        putExtra("invertedColor",  isInvertedColor)
        startActivity(this)
        overridePendingTransition(R.anim.pdfreader_slide_in_up, R.anim.pdfreader_no_animation)
    }
    // Logs only when reader state exists.
    state ?. run { Logger.event("null", infosForLogger(), "null", "open_splitview") }
}

/**
 * SINGLE_TOP reuses a TocActivity already on top of the stack. The model extra is null when no
 * article fragment exists.
 */
internal fun ReaderActivity.openToc() {
    Intent(this, TocActivity::class.java).run {
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val article = fragarticle
        putExtra("model", article?.model)
        startActivity(this)
        overridePendingTransition(R.anim.pdfreader_slide_in_up, R.anim.pdfreader_no_animation);
    }
    state ?. run { Logger.event("null", infosForLogger(), "null", "click_summary_panel") }
}

internal fun ReaderActivity.popUpHelp() {
    // show help popup
    weakContext.get()?.let { helpContext ->
        AlertDialog.Builder(helpContext).apply {
            setMessage(R.string.READER_FIRST_OPEN)
                .setPositiveButton(R.string.READER_YES) { di, i ->
                    this@popUpHelp.startActivity(Intent(helpContext, HelpActivity::class.java))
                }
                .setNegativeButton(R.string.READER_NO) { di, i ->
                }

            create()
        }.also{ it.show() }
        // The preference is written right after the dialog is shown, whichever button is pressed.
        // Nothing is shown or saved when weakContext has been cleared.
        savePrefs(ReaderUtils.prefs(applicationContext), "READER_FIRST_OPEN", false)
    }
}

/**
 * In article mode the match uses the article model's PDF page index, otherwise the uniformized
 * current index. The first matching bookmark switches the label to remove and shows the badge.
 */
internal fun ReaderActivity.refreshBookmarkButton() {
    with (readerViewModel) {
        val bookMark = getBookmarksSorted().firstOrNull {
            when (readerModel.readingMode.value) {
                ModeType.ARTICLE -> {
                    fragarticle?.model?.currentPdfPageIndex == it.pageIndex
                }
                else -> {
                    uniformizedCurrentIndex() == it.pageIndex
                }
            }
        }
        if (bookMark == null) {
            findViewById<AppCompatButton>(R.id.btn_bookmark)?.text = getString(R.string.READER_BOOKMARK)
            findViewById<ImageView>(R.id.badge)?.visibility = View.INVISIBLE
        }else {
            findViewById<AppCompatButton>(R.id.btn_bookmark)?.text = getString(R.string.READER_REMOVE_BOOKMARK)
            findViewById<ImageView>(R.id.badge)?.visibility = View.VISIBLE
        }
    }
}


internal fun ReaderActivity.shared() {

    // Article mode shares the current entity. Other modes wrap the visible pages in a new Entity.
    // Values are converted with string templates, so a null value becomes the text "null".
    val entity = if (readerViewModel.readerModel.readingMode.value == ModeType.ARTICLE) {
        state?.entity
    }else state?.pages ?. run { Entity().apply { page = this@run.toMutableList() } }
    entity?.run {
        val mapEntity = this.toMap().mapValues { "${it.value}" }
        readerDelegate?.get()?.shared( mapEntity )
    }

}

internal fun ReaderActivity.segmentControlAt (position: Int) {
    findViewById<TabLayout>(R.id.segmentControl).selectTab(findViewById<TabLayout>(R.id.segmentControl).getTabAt(position))
}

/**
 * -1 gives the plain label, 0 to 3 append the count, and any value above 3 shows "(3+)" without
 * the label. For example, 2 gives label(2) and 5 gives "(3+)".
 */
internal fun ReaderActivity.setArticleSegmentTitle(value : Int = -1) {
    findViewById<TabLayout>(R.id.segmentControl).getTabAt(3)?.run {
        text = when {
            value > -1 -> when {
                value > 3->  "(3+)"
                else -> "${getString(R.string.READER_SEGMENTCONTROL_ARTICLE)}($value)"
            }
            else -> getString(R.string.READER_SEGMENTCONTROL_ARTICLE)
        }
    }
}

/**
 * Counts entities whose page list contains at least one visible page after toBase1. For example,
 * if the visible pages convert to 5 and 6 and the entities hold {5} and {9}, the count is 1. Empty
 * or null pages or entities give 0. When hasXML is false, the previous count is kept.
 */
internal fun ReaderActivity.refreshNumberOfArticle() {
    if (readerViewModel.readerModel.hasXML) {
        numberOfEntity = readerViewModel.xmlProvider?.entities?.ifEmpty { null }?.map { entity ->
            state?.pages?.ifEmpty { null }
                ?. any { entity.page.contains(it.toBase1())}
                ?: false
        }?.count {it} ?: 0
    }
}

private fun onAccessibilityDismissed(fragment : AccessibilityBottomSheetDialogFragment, activity : ReaderActivity, di : DialogInterface) {
    // Clearing the listener first stops the dismiss() call below from running this handler again.
    // commitNow removes the fragment synchronously.
    fragment.dialog?.setOnDismissListener(null)
    with (activity) {
        accessibilityViewModel.model().removeObservers(this)
        fragment.dismiss()

        supportFragmentManager
            .beginTransaction()
            .remove(fragment).commitNow()
    }

}

private fun onAccessibilityClick(activity : ReaderActivity, view : View) {
    with (activity) {
        readerInterface.tapOnAction()
        // Gives the view model the current PDF theme and TTS state before the sheet reads them.
        fragpdf?.let { accessibilityViewModel.updateAppearance(it.themeMode()) }
        accessibilityViewModel.onActiveTTS(fragarticle?.ttsIsActive ?: false)

        with(AccessibilityBottomSheetDialogFragment(accessibilityViewModel)) {
            show(activity.supportFragmentManager, "BottomSheet")
            // Runs pending transactions so the sheet's dialog exists when the dismiss listener is
            // attached.
            supportFragmentManager.executePendingTransactions()
            dialog?.setOnDismissListener {
                onAccessibilityDismissed(this@with, activity, it)
            }
        }
        // Removing before observing keeps the observer count at one across repeated opens of the
        // sheet.
        accessibilityViewModel.model().removeObservers(activity)
        accessibilityViewModel.model().observe(activity, accessibilityObserver)
        val infos = activity.state ?. infosForLogger()
        if (null != infos) Logger.event("nil", infos, "accessibility", "open_settings")

    }
}

private fun onSearchClick(activity : ReaderActivity) {
    with(activity) {
        readerInterface.tapOnAction()
        // Turns off article text-to-speech before the PDF search starts.
        fragarticle?.let { it.ttsIsActive = false }
        fragpdf?.let { search(it) }
    }

}

private fun onSharedClick(activity : ReaderActivity) {
    with (activity) {
        readerInterface.tapOnAction()
        shared()
    }
}
private fun onBookmarkClick(activity : ReaderActivity) {
    with (activity) {
        readerInterface.tapOnAction()
        val pageIndex = when (readerViewModel.readerModel.readingMode.value) {
            ModeType.ARTICLE -> fragarticle?.model?.currentPdfPageIndex
            else -> readerViewModel.uniformizedCurrentIndex()
        } ?: 0
        with(readerViewModel) {
            // Toggles the bookmark: an existing one on the page is removed, otherwise one is
            // added.
            when (getBookmarksSorted().firstOrNull { it.pageIndex == pageIndex }) {
                null -> addBookmark(pageIndex)
                else -> removeBookmarks(setOf(pageIndex))
            }
        }
        // Rebuilding the options menu lets setMyBookMarkMenuItem update the bookmark list item,
        // and refreshBookmarkButton updates the label and badge.
        invalidateOptionsMenu()
        refreshBookmarkButton()
    }


}

internal inline fun ReaderActivity.updateView() {
    // Display Identifier
    readerInterface.identifierDisplayControl()
    // The segment tabs and bottom buttons are rebuilt before the options menu is invalidated.
    readerMenu.setSegmentControl()
    readerMenu.setBottomBar()
    invalidateOptionsMenu()
}

internal fun ReaderActivity.setMyBookMarkMenuItem(menu: Menu?) {
    val myBookmark = menu?.findItem(R.id.mybookmark)
    with(readerViewModel.readerModel) {
        // The item is hidden when the provider or its list is null or the list is empty.
        myBookmark?.isVisible = bookmarksProvider?.bookmarks?.isNotEmpty() ?: false
    }
}
