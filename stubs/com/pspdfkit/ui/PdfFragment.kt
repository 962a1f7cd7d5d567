// Stand-in for PSPDFKit's PdfFragment (the PDF renderer can't be had here): a plain view of the
// current page's label, in day or night colours, with the page index and a page-change listener.
package com.pspdfkit.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.document.PdfDocument

class PdfFragment : Fragment() {
    lateinit var document: PdfDocument
        private set
    var configuration = PdfConfiguration()
        set(value) {
            field = value
            render()
        }
    var pageIndex = 0
        private set
    private val pageListeners = mutableListOf<(Int) -> Unit>()

    fun addOnPageChangedListener(listener: (Int) -> Unit) {
        pageListeners.add(listener)
    }

    /** Shows the page and tells the listeners, when it is another page of the document. */
    fun setPageIndex(index: Int) {
        if (index == pageIndex || index !in 0 until document.pageCount) return
        pageIndex = index
        render()
        pageListeners.forEach { it(index) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            gravity = Gravity.CENTER
            textSize = 48f
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = render()

    private fun render() {
        (view as? TextView)?.run {
            text = document.getPageLabel(pageIndex)
            // Only isInvertColors picks the colours and render never reads themeMode, while
            // PSPDFKit applies its night theme to the viewer's UI.
            val night = configuration.isInvertColors
            setBackgroundColor(if (night) Color.BLACK else Color.WHITE)
            setTextColor(if (night) Color.WHITE else Color.BLACK)
        }
    }

    companion object {
        fun newInstance(document: PdfDocument, configuration: PdfConfiguration) =
            PdfFragment().apply {
                this.document = document
                this.configuration = configuration
            }
    }
}
