/*
 * Builds event maps for the reader (open, close, page, article and generic events) and hands them
 * to sendToLogger. sendToLogger sends nothing until PDFReaderLogger.dlyDocDataID is non-empty;
 * otherwise it adds a fixed category and sends on an IO coroutine. Document and view context skip
 * sendToLogger and go through Logger.define with the keys READING_DOCUMENT and READER_VIEW.
 * Timestamps are seconds since the epoch.
 */
package com.elvavia.pdfreader.core.extension

import com.elvavia.logger.DataKey
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.core.InfosForLogger
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.core.model.xml.Entity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Sends the given values to the logger, only once a document id has been defined
 */
private fun sendToLogger(values: Map<DataKey, String>) {

    val uid = PDFReaderLogger.dlyDocDataID

    // An empty id means no document is defined yet, so the event is dropped, not queued.
    if (uid.isNotEmpty()) {

        GlobalScope.launch(Dispatchers.IO) {

            // Copying into a new map adds the category without changing the caller's map; a
            // CATEGORY already present in values is overwritten.
            val data = hashMapOf<DataKey, String>()

            data.putAll(values)
            data[DataKey.CATEGORY] = "native_reader"

            Logger.sendData(data)
        }
    }
}


/**
 * Reader close
 */
internal fun Logger.Companion.closeReader() {

    val action = hashMapOf<DataKey, String>()

    action[DataKey.ACTION] = "close_reader"

    // The close event goes out first; both contexts are then set to empty strings.
    sendToLogger(action)

    this.define("", "READER_VIEW")
    this.define("", "READING_DOCUMENT")
}


/**
 * Reader open
 */

internal fun Logger.Companion.openReader() {

    val action = hashMapOf<DataKey, String>()

    action[DataKey.TIMESTAMP] = PDFReaderLogger.timeStamp().toString()
    action[DataKey.ACTION] = "open_reader"

    sendToLogger(action)
}


/**
 * Context
 */

internal fun Logger.Companion.defineDocContext(type: PDFReaderLogger.FileType, id: String?) {

    // A null id counts as leaving the document, so it runs closeReader instead of defining a
    // context.
    if (id == null) {

        this.closeReader()
    }
    else {

        // For example, FileType.PDF with id "42" gives "PDF_42".
        this.define("${type.name}_$id", "READING_DOCUMENT")
    }
}

internal fun Logger.Companion.definePDFViewContext(sendInfos: InfosForLogger) {

    // Sends one open_page event per page string, each with its own timestamp; an empty page list
    // sends nothing.
    for (page in sendInfos.page) {

        val action = hashMapOf<DataKey, String>()

        action[DataKey.LABEL] = page
        action[DataKey.PAGE_NUMBER] = page
        action[DataKey.TYPE] = sendInfos.orientation
        action[DataKey.TIMESTAMP] = PDFReaderLogger.timeStamp().toString()
        action[DataKey.ACTION] = "open_page"

        val section = sendInfos.entity?.section

        // The section is added only when the entity and its section are present and the section is
        // non-empty.
        if (section != null) {

            if (section.isNotEmpty()) {

                action[DataKey.SECTION] = section
            }
        }

        sendToLogger(action)
    }
}

internal fun Logger.Companion.definePDFViewContext(page: String, zoom: Float) {

    // For example, page "3" with zoom 1.5f gives "PDF_page_3_x1.5".
    this.define("PDF_page_" + page + "_x" + zoom, "READER_VIEW")
}

internal fun Logger.Companion.defineXMLViewContext(
    entity: Entity
) {

    val action = hashMapOf<DataKey, String>()

    action[DataKey.TIMESTAMP] = PDFReaderLogger.timeStamp().toString()
    action[DataKey.ACTION] = "open_article"

    val title = entity.title

    if (title != null) {

        if (title.isNotEmpty()) {

            action[DataKey.LABEL] = title
        }
    }

    val section = entity.section

    if (section != null) {

        if (section.isNotEmpty()) {

            action[DataKey.SECTION] = section
        }
    }

    val pages = entity.page

    if (pages.isNotEmpty()) {

        // Only the first page is reported, converted with toString.
        val pageStart = pages.first()

        action[DataKey.PAGE_NUMBER] = pageStart.toString()
    }

    sendToLogger(action)
}

/**
 * Nav
 */

internal fun Logger.Companion.dispatchReadingInformationForDataLogger(
    sendInfos: InfosForLogger
) {

    val entity = sendInfos.entity

    // Any mode other than PDF is treated as an article view; without an entity, nothing is sent.
    when (sendInfos.mode) {

        ModeType.PDF -> {

            this.definePDFViewContext(sendInfos)
        }

        else -> {

            entity?.let {

                this.defineXMLViewContext(it)
            }
        }
    }
}


/**
 * Wrapper
 */

internal fun Logger.Companion.event(
    label: String,
    entity: Entity?,
    type: String,
    action: String
) {

    val data = hashMapOf<DataKey, String>()

    data[DataKey.LABEL] = label
    data[DataKey.TYPE] = type
    data[DataKey.TIMESTAMP] = PDFReaderLogger.timeStamp().toString()
    data[DataKey.ACTION] = action

    // Section and first page are added only when an entity is given and each value is non-empty.
    entity?.let {

        val section = entity.section

        if (section != null) {

            if (section.isNotEmpty()) {

                data[DataKey.SECTION] = section
            }
        }
    }

    entity?.let {

        val pages = entity.page

        if (pages.isNotEmpty()) {

            val pageStart = pages.first()

            data[DataKey.PAGE_NUMBER] = pageStart.toString()
        }
    }

    sendToLogger(data)
}


internal fun Logger.Companion.event(
    label: String,
    sendInfos: InfosForLogger,
    type: String,
    action: String
) {
    val data = hashMapOf<DataKey, String>()

    data[DataKey.LABEL] = label
    data[DataKey.TYPE] = type
    data[DataKey.TIMESTAMP] = PDFReaderLogger.timeStamp().toString()
    data[DataKey.ACTION] = action

    val section = sendInfos.entity?.section

    if (section != null) {

        if (section.isNotEmpty()) {

            data[DataKey.SECTION] = section
        }
    }

    val pages = sendInfos.page

    if (pages.isNotEmpty()) {

        val pageStart = pages.first()

        // Pages here are already strings, so no conversion is needed.
        data[DataKey.PAGE_NUMBER] = pageStart
    }

    sendToLogger(data)
}
