package com.elvavia.pdfreader.core.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elvavia.pdfreader.core.TocSize
import com.elvavia.pdfreader.core.model.xml.Entity

/**
 * A table of contents: its entries, and the entry chosen to go to.
 */
class TocViewModel(val size: TocSize, val entries: List<Entity>) {
    private val goto = MutableLiveData<Entity?>()

    fun goto(): LiveData<Entity?> = goto

    fun setEntityToGo(entity: Entity? = null) {
        goto.value = entity
    }
}
