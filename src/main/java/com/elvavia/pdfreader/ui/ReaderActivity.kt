package com.elvavia.pdfreader.ui

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.core.ReaderUtils
import com.elvavia.pdfreader.core.delegate.ArticleAnalyticsDelegate
import com.elvavia.pdfreader.core.delegate.ArticleEvent
import com.elvavia.pdfreader.core.extension.PDFReaderLogger
import com.elvavia.pdfreader.core.extension.closeReader
import com.elvavia.pdfreader.core.extension.defineDocContext
import com.elvavia.pdfreader.core.extension.definePDFViewContext
import com.elvavia.pdfreader.core.extension.dispatchReadingInformationForDataLogger
import com.elvavia.pdfreader.core.extension.openReader
import com.elvavia.pdfreader.core.model.reader.AccessibilityModel
import com.elvavia.pdfreader.core.model.reader.ReaderState
import com.elvavia.pdfreader.core.model.xml.Entity
import com.elvavia.pdfreader.core.viewmodel.AccessibilityViewModel
import com.elvavia.pdfreader.core.viewmodel.ReaderViewModel
import com.elvavia.pdfreader.core.viewmodel.RxeViewModel
import com.elvavia.pdfreader.ui.articlefragment.ArticleXmlFragment
import com.elvavia.pdfreader.ui.delegate.MenuAction
import com.elvavia.pdfreader.ui.delegate.ReaderBonusDelegate
import com.elvavia.pdfreader.ui.delegate.ReaderDelegate
import com.elvavia.pdfreader.ui.extension.ArticleJsImpl
import com.elvavia.pdfreader.ui.extension.aboutAlertDialog
import com.elvavia.pdfreader.ui.extension.asMenuAction
import com.elvavia.pdfreader.ui.extension.cleanBonusClosure
import com.elvavia.pdfreader.ui.extension.openBonuses
import com.elvavia.pdfreader.ui.extension.openSplitView
import com.elvavia.pdfreader.ui.extension.openToc
import com.elvavia.pdfreader.ui.extension.popUpHelp
import com.elvavia.pdfreader.ui.extension.refreshBookmarkButton
import com.elvavia.pdfreader.ui.extension.refreshNumberOfArticle
import com.elvavia.pdfreader.ui.extension.resizeShadowBar
import com.elvavia.pdfreader.ui.extension.resizeTopBar
import com.elvavia.pdfreader.ui.extension.setArticleSegmentTitle
import com.elvavia.pdfreader.ui.extension.setMyBookMarkMenuItem
import com.elvavia.pdfreader.ui.extension.setUpWindowInsetsListener
import com.elvavia.pdfreader.ui.extension.updateBonus
import com.elvavia.pdfreader.ui.extension.updateView
import com.elvavia.pdfreader.ui.pdffragment.PdfReaderFragment
import com.elvavia.pdfreader.ui.pdffragment.applyTheme
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job

/**
 * The reader of one document: its PDF pages and, with a DLY XML, its articles.
 *
 * Start contract: Intent extras `pdf` (path of the PDF, required), `xml` (path of the DLY XML),
 * `id` (document id, the PDF's file name by default), `toc` (Boolean: the issue has a table of
 * contents); the caller hands in its delegates with [setDelegates] first.
 */
class ReaderActivity : AppCompatActivity(), ArticleAnalyticsDelegate {

    internal interface ReaderInterface {
        /** A tap on an action: a pending bar toggle is cancelled. */
        fun tapOnAction()
        fun identifierDisplayControl()
    }

    companion object {
        private var startReaderDelegate: WeakReference<ReaderDelegate>? = null
        private var startBonusDelegate: WeakReference<ReaderBonusDelegate>? = null

        /** The caller's delegates for the next reader started; they are kept weakly. */
        fun setDelegates(readerDelegate: ReaderDelegate?, bonusDelegate: ReaderBonusDelegate?) {
            startReaderDelegate = WeakReference(readerDelegate)
            startBonusDelegate = WeakReference(bonusDelegate)
        }
    }

    internal lateinit var readerViewModel: ReaderViewModel
    internal lateinit var accessibilityViewModel: AccessibilityViewModel
    internal lateinit var readerMenu: MenuAction
    internal var readerDelegate: WeakReference<ReaderDelegate>? = null
    internal var readerBonusDelegate: WeakReference<ReaderBonusDelegate>? = null
    internal var displayBonus = false
    internal var fragarticle: ArticleXmlFragment? = null
    internal var fragpdf: PdfReaderFragment? = null
    internal val articleJsInterface = ArticleJsImpl(WeakReference(this))
    internal var state: ReaderState? = null
    internal val weakContext = WeakReference<Context>(this)
    internal var numberOfEntity = 0
    internal var coroutineJob: Job? = null
    private lateinit var documentId: String
    private var barTouch = false

    /** The entity that entering article mode shows, instead of the first on the shown pages. */
    private var entityToOpen: Int? = null

    internal val readerInterface = object : ReaderInterface {
        override fun tapOnAction() {
            coroutineJob?.cancel()
        }

        override fun identifierDisplayControl() {
            if (readerViewModel.readerModel.identifierDisplayed) return
            title = documentId
            readerViewModel.readerModel.identifierDisplayed = true
        }
    }

    internal val accessibilityObserver = Observer<AccessibilityModel> { model ->
        fragpdf?.applyTheme(model.appearance)
        fragarticle?.run {
            changeConfiguration(model)
            if (ttsIsActive != model.ttsIsActive) ttsIsActive = model.ttsIsActive
        }
    }

    internal val tocObserver = Observer<Entity?> { entity -> entity?.let { openEntity(it.id) } }

    private val tabListener = object : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
            val position = tab?.position ?: return
            when (position) {
                0 -> openToc()
                1 -> openSplitView()
                2 -> if (readerViewModel.readerModel.readingMode.value != ModeType.PDF)
                    readerViewModel.readerModel.readingMode.value = ModeType.PDF
                else -> return
            }
            // The grid and the table of contents leave the tab of the reading mode selected.
            if (position < 2) findViewById<View>(R.id.segmentControl).post { readerMenu.setSegmentControl() }
        }

        override fun onTabUnselected(tab: TabLayout.Tab?) {}

        override fun onTabReselected(tab: TabLayout.Tab?) = onTabSelected(tab)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The reader builds its fragments from the Intent and hands them, and the contents and
        // accessibility dialogs, their models, which a saved state can't carry: restored after the
        // system ended it, it re-creates none of them from that state.
        super.onCreate(null)
        setContentView(R.layout.pdfreader_activity_reader)
        // Content is drawn behind the system bars, which is why the bar sizes add the top inset
        // themselves. Set once: setting it again asks for the insets again, and the insets listener
        // would then run on every frame.
        window.setDecorFitsSystemWindows(false)
        setSupportActionBar(findViewById(R.id.toolBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        readerDelegate = startReaderDelegate
        readerBonusDelegate = startBonusDelegate
        val extras = intent.extras ?: Bundle()
        readerViewModel = ReaderViewModel(extras)
        val model = readerViewModel.readerModel
        documentId = extras.getString("id") ?: File(extras.getString("pdf")!!).name
        PDFReaderLogger.defineDlyWith(documentId)
        Logger.defineDocContext(model.fileType, documentId)
        Logger.openReader()
        accessibilityViewModel = AccessibilityViewModel(ReaderUtils.prefs(this), model.readingMode)
        readerMenu = asMenuAction()
        displayBonus = model.hasBonus

        val pdf = PdfReaderFragment.newInstance(model.document!!) { model.pageIndex.value = it }
        pdf.applyTheme(accessibilityViewModel.model().value!!.appearance)
        fragpdf = pdf
        val transaction = supportFragmentManager.beginTransaction().add(R.id.fragment_container, pdf)
        readerViewModel.xmlProvider?.let { provider ->
            val article = ArticleXmlFragment(RxeViewModel(provider, readerDelegate?.get()?.themeRxe() ?: Uri.EMPTY))
            article.analytics = this
            article.jsDelegate = articleJsInterface
            fragarticle = article
            transaction.add(R.id.fragment_container, article).hide(article)
        }
        transaction.commitNow()
        updateView()
        if (ReaderUtils.prefs(this).getBoolean("READER_FIRST_OPEN", true)) popUpHelp()

        model.readingMode.observe(this) { onReadingModeChanged(it) }
        model.pageIndex.observe(this) { if (model.readingMode.value != ModeType.ARTICLE) onStateChanged(pdfState(it)) }
        findViewById<TabLayout>(R.id.segmentControl).addOnTabSelectedListener(tabListener)
        setUpWindowInsetsListener(findViewById<View>(R.id.fragment_container)) { insets ->
            resizeTopBar(this, insets)
            resizeShadowBar(this, insets)
        }
    }

    private fun pdfState(pageIndex: Int) = ReaderState(
        listOf(pageIndex),
        listOf(readerViewModel.readerModel.document!!.getPageLabel(pageIndex)),
        ModeType.PDF
    )

    private fun onReadingModeChanged(mode: ModeType) {
        val pdf = fragpdf ?: return
        val article = fragarticle
        val transaction = supportFragmentManager.beginTransaction()
        if (mode == ModeType.ARTICLE && article != null) {
            // The article to show is set before the pager shows, which then announces it.
            val shown = article.model.filteredToc(state?.pages.orEmpty().toSet()).firstOrNull()
            val index = entityToOpen ?: article.model.provider.entities.indexOf(shown)
            entityToOpen = null
            if (index >= 0) article.setEntityIndex(index)
            transaction.hide(pdf).show(article).commitNow()
        } else {
            transaction.show(pdf).apply { article?.let { hide(it) } }.commitNow()
            article?.let { pdf.setPageIndex(it.model.currentPdfPageIndex) }
            onStateChanged(pdfState(readerViewModel.uniformizedCurrentIndex()))
        }
        readerMenu.setSegmentControl()
    }

    /** The article pager's current entity, while it is shown. */
    override fun logArticleEvent(event: ArticleEvent, entity: Entity) {
        val pages = entity.page.map { it - 1 }
        val document = readerViewModel.readerModel.document!!
        onStateChanged(ReaderState(pages, pages.map { document.getPageLabel(it) }, ModeType.ARTICLE, entity))
        fragarticle?.setPdfIndex(pages.first())
    }

    private fun onStateChanged(newState: ReaderState) {
        val changed = (state ?: ReaderState()).diff(newState) != ReaderState.StateDiffType.OTHER
        state = newState
        if (!changed) return
        Logger.dispatchReadingInformationForDataLogger(newState.infosForLogger())
        if (newState.mode == ModeType.PDF) Logger.definePDFViewContext(newState.pagesLabels.first(), 1f)
        updateBonus(newState)
        refreshNumberOfArticle()
        setArticleSegmentTitle(numberOfEntity)
        refreshBookmarkButton()
    }

    /** Shows the entity in article mode. */
    private fun openEntity(entityId: String) {
        val article = fragarticle ?: return
        val index = article.model.provider.entities.indexOfFirst { it.id == entityId }
        if (index < 0) return
        if (readerViewModel.readerModel.readingMode.value == ModeType.ARTICLE) article.setEntityIndex(index)
        else {
            entityToOpen = index
            readerViewModel.readerModel.readingMode.value = ModeType.ARTICLE
        }
    }

    /** The grid (`pageIndex`) and the table of contents (`entityId`) come back here. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra("entityId")?.let { openEntity(it) }
        if (intent.hasExtra("pageIndex")) openPage(intent.getIntExtra("pageIndex", 0))
    }

    /** Shows the page in PDF mode: a page chosen in the grid or found by a search. */
    internal fun openPage(pageIndex: Int) {
        if (readerViewModel.readerModel.readingMode.value != ModeType.PDF)
            readerViewModel.readerModel.readingMode.value = ModeType.PDF
        fragpdf?.setPageIndex(pageIndex)
    }

    override fun onStart() {
        super.onStart()
        if (displayBonus) openBonuses()
    }

    /** Back from the grid, the contents or the help, the system bars follow the reader's bars again. */
    override fun onResume() {
        super.onResume()
        readerMenu.restoreStatusBarStyle()
    }

    /** A tap that showed or hid an article tip, or a tap on a shown bar's controls, does not toggle the bars. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            articleJsInterface.tipTouch = false
            barTouch = readerMenu.barMenuVisibility && listOf(R.id.top_container, R.id.bottom_container).any {
                Rect().apply { findViewById<View>(it).getGlobalVisibleRect(this) }.contains(ev.x.toInt(), ev.y.toInt())
            }
        }
        val keepBars = articleJsInterface.tipTouch || (barTouch && ev.actionMasked == MotionEvent.ACTION_UP)
        val forDetector = if (keepBars) MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_CANCEL } else ev
        readerMenu.gestureDetectorCompat?.onTouchEvent(forDetector)
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.pdfreader_reader_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        setMyBookMarkMenuItem(menu)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mybookmark -> openSplitView(SplitViewType.BOOKMARKS)
            R.id.about -> aboutAlertDialog()
            R.id.help -> startActivity(Intent(this, HelpActivity::class.java))
            android.R.id.home -> finish()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onDestroy() {
        readerMenu.destroyMenu()
        cleanBonusClosure()
        Logger.closeReader()
        super.onDestroy()
    }
}
