package com.elvavia.pdfreader.core.viewmodel

import com.elvavia.pdfreader.core.provider.xml.DlyXmlDataProvider
import java.io.File
import java.io.Serializable
import org.json.JSONObject

/**
 * The image an article page names in its JSON (`entityId`, `imageId`): its file and caption.
 */
class ImageViewModel(provider: DlyXmlDataProvider, json: String) : Serializable {
    val path: String?
    val caption: String

    init {
        val names = JSONObject(json)
        val image = provider.entities.firstOrNull { it.id == names.optString("entityId") }
            ?.images?.firstOrNull { it.id == names.optString("imageId") }
        path = image?.let { File(provider.directory, it.src).path }
        caption = image?.caption ?: ""
    }
}
