package com.elvavia.pdfreader.core.viewmodel.extension

import com.elvavia.pdfreader.core.viewmodel.ReaderViewModel
import com.pspdfkit.bookmarks.Bookmark

fun ReaderViewModel.addBookmark(pageIndex: Int) {
    readerModel.bookmarksProvider?.addBookmark(Bookmark(pageIndex))
}

fun ReaderViewModel.getBookmarksSorted(): List<Bookmark> =
    readerModel.bookmarksProvider?.bookmarks?.sortedBy { it.pageIndex } ?: emptyList()

fun ReaderViewModel.removeBookmarks(pageIndexes: Set<Int>) {
    readerModel.bookmarksProvider?.let { provider ->
        provider.bookmarks.filter { it.pageIndex in pageIndexes }.forEach { provider.removeBookmark(it) }
    }
}
