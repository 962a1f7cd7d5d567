package com.elvavia.pdfreader.core.provider.xml

import com.elvavia.pdfreader.core.model.reader.ReaderBonus
import com.elvavia.pdfreader.core.model.xml.Entity
import com.elvavia.pdfreader.core.model.xml.EntityImage
import com.elvavia.pdfreader.core.model.xml.EntityTip
import java.io.File
import java.io.Serializable
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * The articles and bonuses of a DLY XML file; image paths are relative to its folder.
 */
class DlyXmlDataProvider(path: String) : Serializable {
    val directory: File = File(path).absoluteFile.parentFile
    var entities: List<Entity> = emptyList()
        private set
    var bonuses: List<ReaderBonus> = emptyList()
        private set

    init {
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File(path)).documentElement
        entities = root.children("entity").map { e ->
            Entity(
                id = e.getAttribute("id"),
                title = e.getAttribute("title"),
                section = e.getAttribute("section"),
                page = pages(e).toMutableList(),
                text = e.children("text").joinToString("\n") { it.textContent.trim() },
                images = e.children("image").map {
                    EntityImage(it.getAttribute("id"), it.getAttribute("src"), it.getAttribute("caption"))
                }.toMutableList(),
                tips = e.children("tip").map { EntityTip(it.getAttribute("id"), it.textContent.trim()) }.toMutableList()
            )
        }
        bonuses = root.children("bonus").map { b ->
            val attributes = b.attributes
            val map = (0 until attributes.length).associate { attributes.item(it).nodeName to attributes.item(it).nodeValue as Any }
            ReaderBonus(map.toMutableMap(), pages(b).map { it - 1 })
        }
    }

    private fun Element.children(tag: String): List<Element> =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == tag }

    private fun pages(e: Element): List<Int> =
        e.getAttribute("pages").split(' ', ',').mapNotNull { it.trim().toIntOrNull() }

    fun release() {
        entities = emptyList()
        bonuses = emptyList()
    }
}
