// Stand-in for PSPDFKit's PdfDocument (the PDF renderer can't be had here): the file is read with
// PDFBox for its page count, page labels and page text.
package com.pspdfkit.document

import com.pspdfkit.bookmarks.BookmarkProvider
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

class PdfDocument private constructor(private val labels: List<String>, private val texts: List<String>) {
    val pageCount: Int get() = texts.size
    val bookmarkProvider = BookmarkProvider()

    /** The label the PDF gives the page, or its 1-based number when it gives none. */
    fun getPageLabel(pageIndex: Int): String = labels.getOrNull(pageIndex) ?: "${pageIndex + 1}"

    fun getPageText(pageIndex: Int): String = texts[pageIndex]

    companion object {
        fun open(file: File): PdfDocument = Loader.loadPDF(file).use { pdf ->
            val labels = pdf.documentCatalog.pageLabels?.labelsByPageIndices?.toList() ?: emptyList()
            val stripper = PDFTextStripper()
            val texts = (1..pdf.numberOfPages).map { page ->
                stripper.startPage = page
                stripper.endPage = page
                stripper.getText(pdf)
            }
            PdfDocument(labels, texts)
        }
    }
}
