package com.elvavia.pdfreader.core.viewmodel

import android.os.Bundle
import com.elvavia.pdfreader.core.TocType
import com.elvavia.pdfreader.core.extension.PDFReaderLogger
import com.elvavia.pdfreader.core.model.reader.ReaderModel
import com.elvavia.pdfreader.core.provider.xml.DlyXmlDataProvider
import com.pspdfkit.document.PdfDocument
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * The open document, built from the reader's start extras: `pdf` (required), `xml`, `toc`.
 */
class ReaderViewModel(extras: Bundle) {
    val xmlProvider: DlyXmlDataProvider? = extras.getString("xml")?.let { DlyXmlDataProvider(it) }
    internal val readerModel: ReaderModel

    init {
        val document = PdfDocument.open(File(extras.getString("pdf")!!))
        readerModel = ReaderModel(
            UUID.randomUUID(),
            document = document,
            thumbs = document,
            bookmarksProvider = document.bookmarkProvider,
            hasXML = xmlProvider != null,
            hasPdf = true,
            hasToc = extras.getBoolean("toc"),
            hasBonus = xmlProvider?.bonuses?.isNotEmpty() == true,
            fileType = if (xmlProvider != null) PDFReaderLogger.FileType.DLY else PDFReaderLogger.FileType.PDF,
            bonuses = xmlProvider?.bonuses ?: listOf()
        )
        openModel = WeakReference(readerModel)
    }

    /** The current PDF page index. */
    fun uniformizedCurrentIndex(): Int = readerModel.pageIndex.value ?: 0

    fun tocType(): TocType = if (readerModel.hasToc) TocType.JSON else TocType.NONE

    companion object {
        /** The model of the document the reader has open, for its other screens. */
        internal var openModel: WeakReference<ReaderModel>? = null
            private set
    }
}
