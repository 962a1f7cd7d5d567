/*
 * Holds logger state shared by the reader: a document id that must be non-empty before any event
 * is sent, two enums and a timestamp in seconds.
 */
package com.elvavia.pdfreader.core.extension

import java.util.Date

internal class PDFReaderLogger {

    enum class FileType {
        PDF,
        DLY
    }

    enum class XmlEntity {
        ARTICLE
    }

    companion object {

        var dlyDocDataID = ""
            internal set

        fun defineDlyWith(uid: String) {
            dlyDocDataID = uid
        }

        // Current time in seconds
        fun timeStamp() = Date().time / 1000
    }
}
