package com.elvavia.pdfreader.core.model.xml

import java.io.Serializable

data class EntityImage(val id: String = "", val src: String = "", val caption: String = "") : Serializable

data class EntityTip(val id: String = "", val text: String = "") : Serializable

/**
 * One article of a DLY issue. Pages are 1-based.
 */
data class Entity(
    var id: String = "",
    var title: String? = null,
    var section: String? = null,
    var page: MutableList<Int> = mutableListOf(),
    var text: String = "",
    var images: MutableList<EntityImage> = mutableListOf(),
    var tips: MutableList<EntityTip> = mutableListOf()
) : Serializable {
    fun toMap(): Map<String, Any?> =
        mapOf("id" to id, "title" to title, "section" to section, "page" to page, "text" to text)
}
