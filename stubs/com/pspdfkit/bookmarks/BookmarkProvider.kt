// Stand-in for PSPDFKit's bookmarks (the PDF renderer can't be had here): the bookmarks of one
// open document, kept in memory.
package com.pspdfkit.bookmarks

data class Bookmark(val pageIndex: Int)

class BookmarkProvider {
    private val list = mutableListOf<Bookmark>()

    val bookmarks: List<Bookmark> get() = list.toList()

    fun addBookmark(bookmark: Bookmark): Boolean = list.add(bookmark)

    fun removeBookmark(bookmark: Bookmark): Boolean = list.remove(bookmark)
}
