package com.elvavia.pdfreader.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.core.viewmodel.ImageViewModel
import com.elvavia.pdfreader.ui.extension.justHideStatusBar

/**
 * An article's image and caption, full screen (the `viewModel` extra); a tap or back closes it.
 */
class ImageActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pdfreader_activity_image)
        justHideStatusBar(window)
        val model = intent.getSerializableExtra("viewModel") as ImageViewModel
        findViewById<ImageView>(R.id.image).apply {
            setImageBitmap(model.path?.let { BitmapFactory.decodeFile(it) })
            setOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.caption).text = model.caption
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.pdfreader_no_animation, R.anim.pdfreader_slide_out_down)
    }
}
