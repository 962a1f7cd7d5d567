/*
 * Snapshots the pages the reader shows, their labels, the mode and the article entity, so that
 * snapshots can be compared, classified by diff and passed to logging.
 */
package com.elvavia.pdfreader.core.model.reader

import com.elvavia.pdfreader.core.InfosForLogger
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.core.model.xml.Entity

class ReaderState(
        var pages: List<Int> = listOf(),
        var pagesLabels: List<String> = listOf(),
        var mode: ModeType = ModeType.PDF,
        var entity: Entity? = null) {

    enum class StateDiffType {
        PAGE_INDEX, ENTITY, OTHER
    }

    /**
     * pagesLabels is ignored here, so states that differ only in their labels compare equal.
     */
    override fun equals(other: Any?): Boolean {
        val otherState = (other as? ReaderState) ?: return false

        return pages == otherState.pages &&
            mode == otherState.mode &&
            entity == otherState.entity
    }

    /**
     * Sums the hashes of the same fields that equals checks, and a null entity adds 0.
     */
    override fun hashCode(): Int {
        var result = pages.hashCode()
        result += mode.hashCode()
        result += entity.hashCode()
        return result
    }

    /**
     * Branches on the mode of the passed state. In ARTICLE mode only a change of entity gives
     * ENTITY, so changed pages alone give OTHER. In any other mode only changed pages give
     * PAGE_INDEX.
     */
    fun diff(state: ReaderState): StateDiffType {
        return when (state.mode) {
            ModeType.ARTICLE ->
                if (state.entity != entity) {
                    StateDiffType.ENTITY
                } else {
                    StateDiffType.OTHER
                }
            else ->
                if (state.pages == pages) {
                    StateDiffType.OTHER
                } else {
                    StateDiffType.PAGE_INDEX
                }
        }
    }

    fun infosForLogger(): InfosForLogger =
        InfosForLogger(pagesLabels, mode, deviceOrientation(), entity)
}
