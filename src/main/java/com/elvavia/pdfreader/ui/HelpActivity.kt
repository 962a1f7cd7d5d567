/*
 * Shows help content from the READER_HELP_URL string in a WebView, with a toolbar whose up arrow
 * is tinted with the accent colour. The top bar is resized from the window insets. Slide and fade
 * transitions are set when the activity resumes or pauses.
 */
package com.elvavia.pdfreader.ui

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.ui.extension.colorFromResource
import com.elvavia.pdfreader.ui.extension.resizeTopBar
import com.elvavia.pdfreader.ui.extension.setUpWindowInsetsListener

class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pdfreader_activity_help)

        findViewById<WebView?>(R.id.webview)?.run {

            WebView.setWebContentsDebuggingEnabled(false)

            // A plain WebViewClient keeps link navigation inside this WebView.
            webViewClient = WebViewClient()

            settings.javaScriptEnabled = true

            loadUrl(this@HelpActivity.resources.getString(R.string.READER_HELP_URL))
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolBar))

        supportActionBar?.let() { actionBar ->
            actionBar.setDisplayShowTitleEnabled(false)
            actionBar.setDisplayHomeAsUpEnabled(true)
            val upArrow = ResourcesCompat.getDrawable(
                resources,
                R.drawable.pdfreader_lecteur_arrow_down,
                theme
            )

            upArrow?.run {
                // SRC_ATOP keeps the arrow's shape and replaces its colour with the accent colour.
                colorFilter = colorFromResource(
                    resources,
                    R.color.pdfreader_colorAccent
                ).let { color: Int ->
                    PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                }
                actionBar.setHomeAsUpIndicator(this)
            }
        }
        setUpWindowInsetsListener(findViewById<ConstraintLayout>(R.id.rootView)) { windowInsets ->
            resizeTopBar(this, windowInsets)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Pressing up finishes the activity with its transition. The item is still passed to
            // the superclass, and its result is returned.
            supportFinishAfterTransition()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // On leaving, the help screen slides down while the screen below it fades in.
        overridePendingTransition(R.anim.pdfreader_fade_in, R.anim.pdfreader_slide_out_down)
    }

    override fun onResume() {
        super.onResume()
        // On entering or returning, the help screen slides up while the previous screen fades out.
        overridePendingTransition(R.anim.pdfreader_slide_in_up, R.anim.pdfreader_fade_out)
    }
}
