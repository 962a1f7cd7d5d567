/*
 * Forwards reader state to an optional bonus delegate and feeds its time updates back to the
 * article fragment. openBonuses gathers every bonus map and, if there are any, stores
 * closureTimeInterval and gives it to the delegate. updateBonus sends changeArticle in article
 * mode and changePage otherwise. The top-level closure and ArticleJsImpl.jsHighlightIsActive hold
 * the shared state.
 */
package com.elvavia.pdfreader.ui.extension

import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.core.model.reader.ReaderState
import com.elvavia.pdfreader.ui.ReaderActivity
import com.elvavia.pdfreader.ui.articlefragment.currentTimeInterval

/**
 * A single global slot, overwritten by each openBonuses and cleared by cleanBonusClosure. Its
 * lambda captures the activity.
 */
var closureTimeInterval: ((Long, Map<String, Any?>) -> Unit)? = null

internal fun ReaderActivity.bonusChangeArticle(info: ReaderState) {
		readerBonusDelegate?.get()?.let {
			// Skipped when the state has no entity id. The flag is true when info.mode differs
			// from the current reading mode.
			info.entity?.id?.let { id ->
				it.changeArticle(id, info.mode != readerViewModel.readerModel.readingMode.value)
			}
		}
	}

 internal fun ReaderActivity.bonusChangePage(info: ReaderState): Unit? =
	 readerBonusDelegate?.get()?.let {
		 it.changePage(info.pages, info.mode != readerViewModel.readerModel.readingMode.value)
	 }

fun cleanBonusClosure() {
	closureTimeInterval = null
}

fun ReaderActivity.openBonuses() {
	// Cleared even when no bonuses exist.
	displayBonus = false
	ArrayList<Map<String, Any?>>().let { list ->
		readerViewModel.run {
			readerModel.bonuses.forEach {
				list.add(it.bonus)
			}
		}
		if (list.isNotEmpty()) {
			closureTimeInterval = { time: Long, bonus: Map<String, Any?> ->
				updateTimeInterval(time, bonus.toMutableMap())
			}
			readerBonusDelegate?.get()?.apply {
				openBonuses(list, closureTimeInterval)
			}
		}
	}
}

fun ReaderActivity.updateBonus(info: ReaderState) {
	if (readerViewModel.readerModel.bonuses.isEmpty())
		return
	val mode = readerViewModel.readerModel.readingMode.value
	// en mode article on change d'article, sinon on change de page
	if (mode == ModeType.ARTICLE) {
		bonusChangeArticle(info)
	} else {
		bonusChangePage(info)
	}
}

 internal fun ReaderActivity.updateTimeInterval(time : Long, bonus: MutableMap<String, Any?>) {
	fragarticle?.model?.let { articleModel ->
		readerBonusDelegate?.get()?.let { _ ->

			val bonusEntId = bonus["entityId"].toString()
			val articleEntId = articleModel.entityAt(articleModel.currentEntityIndex)?.id
			fragarticle?.let {
				// With the flag on, a negative time clears it and is forwarded. Otherwise a time
				// is forwarded only if the fragment is visible and the ids match, and this sets
				// the flag, even for a negative time such as -1.
				if (articleJsInterface.jsHighlightIsActive && (time < 0L)) {
					articleJsInterface.jsHighlightIsActive = false
					it.currentTimeInterval(time)
				}
				else {
					if ((!it.isHidden) && (bonusEntId == articleEntId)) {
						articleJsInterface.jsHighlightIsActive = true
						it.currentTimeInterval(time)
					}
				}
			}
		}
	}
 }
