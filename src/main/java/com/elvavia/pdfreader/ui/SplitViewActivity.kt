/*
 * Shows a three-column grid of page labels for the reader model that is open, either every page or
 * only the bookmarked ones, and sends the tapped page index back to the reader. onCreate needs
 * both the open model and its thumbs document, and finishes before any layout is set if either is
 * missing. The filter and invertedColor extras pick the page list and the cell colours. choose
 * brings the reader back to the top of the task and closes the grid.
 */
package com.elvavia.pdfreader.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.core.viewmodel.ReaderViewModel

enum class SplitViewType { ALL, BOOKMARKS }

/**
 * A grid of the open document's pages (or its bookmarked pages); a chosen page goes back to the
 * reader (`pageIndex`).
 */
class SplitViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val model = ReaderViewModel.openModel?.get() ?: return finish()
        val document = model.thumbs ?: return finish()
        setContentView(R.layout.pdfreader_activity_split_view)
        // Any other filter value, including none, shows all pages.
        val bookmarksOnly = intent.getSerializableExtra("filter") == SplitViewType.BOOKMARKS
        findViewById<Toolbar>(R.id.toolBar).setTitle(if (bookmarksOnly) R.string.READER_MY_BOOKMARKS else R.string.READER_SEGMENTCONTROL_PAGES)
        // Bookmark page indices are sorted so the grid runs in page order, and duplicates are
        // kept. A missing provider or bookmark list gives an empty grid.
        val pages = if (bookmarksOnly) model.bookmarksProvider?.bookmarks?.map { it.pageIndex }?.sorted() ?: emptyList()
        else (0 until document.pageCount).toList()
        // With invertedColor, cells are white on black instead of black on light grey.
        val inverted = intent.getBooleanExtra("invertedColor", false)
        findViewById<RecyclerView>(R.id.grid).apply {
            layoutManager = GridLayoutManager(this@SplitViewActivity, 3)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = pages.size

                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.pdfreader_item_page, parent, false)) {}

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    (holder.itemView as TextView).apply {
                        // pages holds zero-based indices, and the label shown is the one the
                        // document gives for that index.
                        text = document.getPageLabel(pages[position])
                        setBackgroundColor(if (inverted) Color.BLACK else Color.LTGRAY)
                        setTextColor(if (inverted) Color.WHITE else Color.BLACK)
                        // The listener captures the page index of the position it was bound at,
                        // and a later bind replaces it.
                        setOnClickListener { choose(pages[position]) }
                    }
                }
            }
        }
    }

    private fun choose(pageIndex: Int) {
        // CLEAR_TOP with SINGLE_TOP removes the activities above an existing reader and hands it
        // pageIndex as a new intent, instead of starting a second reader.
        startActivity(Intent(this, ReaderActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("pageIndex", pageIndex))
        finish()
    }
}
