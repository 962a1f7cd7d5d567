package com.elvavia.pdfreader.core.delegate

import com.elvavia.pdfreader.core.model.xml.Entity

enum class ArticleEvent { CHANGE_ENTITY }

interface ArticleAnalyticsDelegate {
    fun logArticleEvent(event: ArticleEvent, entity: Entity)
}
