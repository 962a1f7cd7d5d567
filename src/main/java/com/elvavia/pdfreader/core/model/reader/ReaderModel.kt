/*
 * Bundles what one reader instance shows: a document, a separate thumbnail document, a bookmark
 * provider, content flags, file type and bonuses. The page index and reading mode are kept in
 * MutableLiveData so that observers can follow changes in place.
 */
package com.elvavia.pdfreader.core.model.reader

import androidx.lifecycle.MutableLiveData
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.core.extension.PDFReaderLogger
import com.pspdfkit.bookmarks.BookmarkProvider
import com.pspdfkit.document.PdfDocument
import java.util.UUID

/**
 * As a data class, its equals, hashCode and copy cover every constructor field, and the nullable
 * var fields stay null until they are assigned.
 */
internal data class ReaderModel(val id: UUID,
                       var document: PdfDocument? = null,
                       var thumbs: PdfDocument? = null,
                       var bookmarksProvider: BookmarkProvider? = null,
                       val isInverted: Boolean = false,
                       val pageIndex: MutableLiveData<Int> = MutableLiveData(0),
                       val hasXML: Boolean = false,
                       val hasPdf: Boolean = false,
                       val hasToc: Boolean = false,
                       val hasBonus: Boolean = false,
                       val fileType: PDFReaderLogger.FileType = PDFReaderLogger.FileType.PDF,
                       val readingMode: MutableLiveData<ModeType> = MutableLiveData(ModeType.PDF),
                       val bonuses: List<ReaderBonus> = listOf(),
                       var identifierDisplayed: Boolean = false
)
