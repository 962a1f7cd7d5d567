/*
 * Shows, as a dialog, the table-of-contents entries for a given set of pages, with a toolbar that
 * carries a close item and a title holding the entity count for those pages. onViewCreated sets up
 * the toolbar and creates the TocView, then binds it to a web view holder and a web client built
 * from the reader preferences. onResume resizes the window and then loads the TocView, and
 * onDestroy clears it. Both read the lateinit tocView, so they rely on onViewCreated having run
 * first.
 */
package com.elvavia.pdfreader.ui.articlefragment

import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.elvavia.pdfreader.R
import com.elvavia.pdfreader.core.ReaderUtils
import com.elvavia.pdfreader.core.viewmodel.RxeViewModel
import com.elvavia.pdfreader.core.viewmodel.TocViewModel
import java.util.Locale

/**
 * Displays the table of contents limited to the given pages, shown as a dialog.
 */
class FilteredTocFragment(
    val tocViewModel : TocViewModel,
    var rxeViewModel : RxeViewModel,
    val pages: List<Int>
) : DialogFragment() {

    companion object {
        /**
         * Creates a filtered TOC dialog for the given pages.
         */
        fun newInstance(tocViewModel : TocViewModel, rxeViewModel : RxeViewModel,pages: List<Int>) =
            FilteredTocFragment(tocViewModel, rxeViewModel,pages)
    }

    override fun getTheme() = R.style.DialogTheme
    /**
     * Assigned in onViewCreated and read by onResume and onDestroy.
     */
    lateinit var tocView: TocView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pdfreader_filtered_toc, container)
    }

    override fun onDestroy() {
        tocView.clear()
        view?.findViewById<Toolbar>(R.id.toolBar)?.setOnMenuItemClickListener(null)
        super.onDestroy()
    }

    override fun onResume() {
        // The window is sized again on each resume, and TOC content loads only after
        // super.onResume.
        resize()
        super.onResume()
        tocView.load()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolBar)
            .inflateMenu(R.menu.pdfreader_filtered_toc_menu)
        requireView().findViewById<Toolbar>(R.id.toolBar).setOnMenuItemClickListener { onMenuItemSelected(this, it) }
        // If entityCount returns 4, the title is "4 " followed by the localized title string in
        // lower case.
        requireView().findViewById<TextView>(R.id.toolbar_title)
            .setText("${rxeViewModel.entityCount(pages.toSet())} ${requireContext().getString(R.string.READER_FILTERED_TOC_TITLE).lowercase(Locale.getDefault())}")
        // The close callback goes through the activity's UI thread, so it may be called from
        // another thread. If the fragment is detached, activity is null and nothing is dismissed.
        tocView = TocView(tocViewModel) { this@FilteredTocFragment.activity?.runOnUiThread { dismissDialog(this)} }
        // With a non-null root, inflate attaches the item layout and returns the root container,
        // so the holder finds its web view inside that container.
        val child = layoutInflater.inflate(R.layout.pdfreader_item_rxe, requireView().findViewById<ConstraintLayout>(R.id.container_for_webview))
        this@FilteredTocFragment.activity?.also {
            // The web client reads its appearance settings from the application-level preferences.
            // No binding happens without an activity.
            tocView.setUpTocView(RxeViewHolder(child),WebViewClientRxe(rxeViewModel,ReaderUtils.prefs(it.applicationContext)))
        }
    }

    fun resize() {
        // Does nothing when the dialog or its window is absent.
        dialog?.window?.let { window ->
            val size = Point();
            val currentWindowMetrics = window.windowManager.currentWindowMetrics
            // Insets are taken ignoring visibility, so hidden navigation bars and cutouts still
            // shrink the usable area.
            val insets = currentWindowMetrics.windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout()
            )
            val insetsWidth = insets.right + insets.left
            val insetsHeight = insets.top + insets.bottom

            // Legacy size that Display#getSize reports
            val bounds = currentWindowMetrics.bounds;
            size.x = bounds.width() - insetsWidth;
            size.y = bounds.height() - insetsHeight;

            // Bounds of 1080x2400 with 0 horizontal and 200 vertical insets give 1080x2200, and so
            // a dialog of 810x726.
            window.setLayout(
                (size.x * 0.75).toInt(),
                (size.y * 0.33).toInt()
            )

            window.setGravity(Gravity.CENTER)
        }
    }

    /**
     * Dismisses the dialog from the provided fragment instance.
     */
    private fun dismissDialog(fragment: FilteredTocFragment) {
        fragment.dialog?.dismiss()
    }

    /**
     * Handles close action from the toolbar menu.
     */
    private fun onMenuItemSelected(fragment: FilteredTocFragment, it: MenuItem) : Boolean{
        when(it.itemId){
            R.id.close-> fragment.dismiss()
        }
        // Returns true for every item id, even ones that match no branch.
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
