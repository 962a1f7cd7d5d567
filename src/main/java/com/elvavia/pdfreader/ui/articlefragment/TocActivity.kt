/*
 * Shows the full table of contents of the RxeViewModel passed as the model extra, inside a single
 * article web view, and returns the tapped entry's id to the reader. A TocViewModel built from the
 * provider's entities is observed for the entry to go to. That observer restarts the reader with
 * entityId and closes this activity. onDestroy removes the TocView's JavaScript bridge.
 */
package com.elvavia.pdfreader.ui.articlefragment

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.core.ReaderUtils
import com.elvavia.pdfreader.core.TocSize
import com.elvavia.pdfreader.core.viewmodel.RxeViewModel
import com.elvavia.pdfreader.core.viewmodel.TocViewModel
import com.elvavia.pdfreader.ui.ReaderActivity

/**
 * The whole table of contents of the `model` extra; a chosen entry goes back to the reader
 * (`entityId`).
 */
class TocActivity : AppCompatActivity() {
    private var tocView: TocView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing or is not an RxeViewModel, the activity finishes at once.
        val model = intent.getSerializableExtra("model") as? RxeViewModel ?: return finish()
        setContentView(R.layout.pdfreader_item_rxe)
        val toc = TocViewModel(TocSize.FULL, model.provider.entities)
        toc.goto().observe(this) { entity ->
            entity ?: return@observe
            startActivity(Intent(this, ReaderActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("entityId", entity.id))
            finish()
        }
        // onChosen is empty because navigation happens in the goto observer above.
        tocView = TocView(toc) {}.apply {
            // The content root stands in as the holder's view, and a fresh client with the app's
            // preferences supplies the appearance and font settings.
            setUpTocView(RxeViewHolder(findViewById(android.R.id.content)), WebViewClientRxe(model, ReaderUtils.prefs(this@TocActivity)))
            load()
        }
    }

    override fun onDestroy() {
        tocView?.clear()
        super.onDestroy()
    }
}
