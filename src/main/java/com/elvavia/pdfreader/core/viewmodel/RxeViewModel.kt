package com.elvavia.pdfreader.core.viewmodel

import android.net.Uri
import androidx.lifecycle.MutableLiveData
import com.elvavia.pdfreader.core.model.xml.Entity
import com.elvavia.pdfreader.core.provider.xml.DlyXmlDataProvider
import java.io.Serializable

/**
 * The article pager's model: one page per entity of the provider. The theme is the stylesheet
 * handed to the article page.
 */
class RxeViewModel(val provider: DlyXmlDataProvider, theme: Uri) : Serializable {
    val theme: String = theme.toString()
    private var entityIndex = 0
    @Transient
    private var entityIndexData: MutableLiveData<Int>? = null

    fun currentEntityIndex(): MutableLiveData<Int> =
        entityIndexData ?: MutableLiveData(entityIndex).also { entityIndexData = it }

    /** Read at once; observers of currentEntityIndex() get the new value posted. */
    var currentEntityIndex: Int
        get() = entityIndex
        set(value) {
            entityIndex = value
            currentEntityIndex().postValue(value)
        }

    val maxEntityIndex: Int get() = provider.entities.size - 1

    /** 0-based page of the PDF that the current entity starts on. */
    var currentPdfPageIndex = 0

    fun entityAt(index: Int): Entity? = provider.entities.getOrNull(index)

    /** The entities on any of these 0-based pages. */
    fun filteredToc(pages: Set<Int>): List<Entity> =
        provider.entities.filter { entity -> entity.page.any { (it - 1) in pages } }

    fun entityCount(pages: Set<Int>): Int = filteredToc(pages).size
}
