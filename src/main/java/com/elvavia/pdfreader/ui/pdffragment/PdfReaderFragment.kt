/*
 * Wraps the PSPDFKit fragment for one document inside a plain fragment. newInstance builds the
 * inner PdfFragment and attaches its page listener. onCreate adds it as a child into a container
 * with a generated id, and onCreateView supplies that container. The extension functions read and
 * change the inner fragment's theme through its configuration. search asks for text and moves the
 * reader to the next page that contains it. pspdffragment is set only in newInstance, so instances
 * must come from there before onCreate runs.
 */
package com.elvavia.pdfreader.ui.pdffragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ui.ReaderActivity
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.configuration.theming.ThemeMode
import com.pspdfkit.document.PdfDocument
import com.pspdfkit.ui.PdfFragment

/**
 * The reader's PDF part: it holds the renderer's fragment (pspdffragment) and reports its page
 * changes.
 */
class PdfReaderFragment : Fragment() {
    lateinit var pspdffragment: PdfFragment
        private set
    /**
     * Generated for each instance, so the child transaction targets the FrameLayout that
     * onCreateView creates.
     */
    private val containerId = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The commit is asynchronous, so the child is attached after onCreateView has returned the
        // container with this id.
        childFragmentManager.beginTransaction().add(containerId, pspdffragment).commit()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = containerId }

    fun setPageIndex(index: Int) = pspdffragment.setPageIndex(index)

    companion object {
        fun newInstance(document: PdfDocument, onPageChanged: (Int) -> Unit) = PdfReaderFragment().apply {
            // Starts from a default configuration, which applyTheme later replaces with modified
            // copies.
            pspdffragment = PdfFragment.newInstance(document, PdfConfiguration())
            pspdffragment.addOnPageChangedListener(onPageChanged)
        }
    }
}

fun PdfReaderFragment.themeMode(): ThemeMode = pspdffragment.configuration.themeMode

/** Night shows the page inverted. */
fun PdfReaderFragment.applyTheme(mode: ThemeMode) {
    // Setting the configuration replaces the whole object. NIGHT also turns colour inversion on,
    // and any other mode turns it off.
    pspdffragment.configuration = pspdffragment.configuration.copy(themeMode = mode, isInvertColors = mode == ThemeMode.NIGHT)
}

/**
 * Asks for a query and shows in PDF mode the first page, after the current one and round again,
 * whose text holds it.
 */
fun search(fragment: PdfReaderFragment) {
    val context = fragment.requireContext()
    // The query is read only when the positive button is pressed.
    val query = EditText(context).apply { setHint(R.string.READER_SEARCH_HINT) }
    AlertDialog.Builder(context)
        .setView(query)
        .setPositiveButton(R.string.READER_SEARCH) { _, _ -> searchPage(fragment, query.text.toString()) }
        .setNegativeButton(R.string.READER_CLOSE, null)
        .show()
}

internal fun searchPage(fragment: PdfReaderFragment, query: String) {
    val pdf = fragment.pspdffragment
    val count = pdf.document.pageCount
    // The search starts after the current page and wraps around, ending on the current one. With 5
    // pages and the current index 3, the order is 4, 0, 1, 2, 3. A blank query matches nothing,
    // and zero pages gives an empty range.
    val page = (1..count).map { (pdf.pageIndex + it) % count }
        .firstOrNull { query.isNotBlank() && pdf.document.getPageText(it).contains(query, ignoreCase = true) }
    // The fragment's activity is cast to ReaderActivity, and openPage receives the zero-based
    // index found.
    if (page == null) Toast.makeText(fragment.context, R.string.READER_SEARCH_NOT_FOUND, Toast.LENGTH_SHORT).show()
    else (fragment.activity as ReaderActivity).openPage(page)
}
