/*
 * Serializable pairing of a mutable string-keyed bonus map with a pdfIndex list.
 */
package com.elvavia.pdfreader.core.model.reader

import java.io.Serializable

data class ReaderBonus(
    val bonus: MutableMap<String, Any> = mutableMapOf(),
    val pdfIndex: List<Int> = emptyList()
) : Serializable
