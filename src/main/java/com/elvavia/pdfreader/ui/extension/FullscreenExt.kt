/*
 * Takes the reader edge to edge. It hides or shows the system bars through WindowInsetsController
 * and sizes the top containers to sit under the status bar. setUpWindowInsetsListener hands each
 * inset dispatch to a closure on the main thread after 100 ms. resizeTopBar and resizeShadowBar
 * turn such insets into heights and margins. Window.insetsController and WindowInsets.Type are API
 * 30 APIs.
 */
package com.elvavia.pdfreader.ui.extension

import android.app.Activity
import android.graphics.Insets
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.elvavia.pdfreader.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// transmet les insets a la closure apres un court delai
private fun dispatchInsetsDelayed(
        closure: (WindowInsets) -> Unit,
        v: View,
        insets: WindowInsets
    ) : WindowInsets {
        // launch returns at once, so the listener does not wait for the closure, which sees these
        // insets 100 ms later.
        GlobalScope.launch(Dispatchers.Main)  {
            delay(100L)
            closure(insets)
        }
        // Returned unconsumed, so child views still receive the insets.
        return insets
    }

internal fun resizeShadowBar(activity: Activity, insets: WindowInsets) {
    val toolBar = activity.findViewById<Toolbar>(R.id.toolBar)
    // redimensionner la barre ombre
    val barInsets = newInsets(insets)
    // The height is the top system-bar inset plus the toolbar height, e.g. 63 + 144 = 207 px.
    activity.findViewById<ConstraintLayout>(R.id.shadow_container).layoutParams.height =
        barInsets.top + toolBar.layoutParams.height

}

internal fun resizeTopBar(activity: Activity, insets: WindowInsets) {
    val toolBar = activity.findViewById<Toolbar>(R.id.toolBar)
    val toolBarParams = toolBar.layoutParams as ConstraintLayout.LayoutParams
    val barInsets = newInsets(insets)
    // regler insets  et redimensionner les barres
    val topContainer = activity.findViewById<ConstraintLayout>(R.id.top_container)
    val segmentControl = activity.findViewById<ConstraintLayout>(R.id.segmentControlContainer)
    // The segment control adds its measured height, or 0 when the layout has no such view.
    topContainer.layoutParams.height =
        barInsets.top + toolBar.layoutParams.height + (segmentControl?.height ?: 0)
    // reglages marges gauche et droite
    toolBar.layoutParams = setMargins(barInsets, toolBarParams)
}

    /**
     * Replaces any listener already set on rootView.
     */
    fun setUpWindowInsetsListener(rootView : View, closure: (WindowInsets) -> Unit) {
        rootView.setOnApplyWindowInsetsListener { v, insets ->
            dispatchInsetsDelayed(closure, v, insets)
        }
    }

/**
 * When insetsController is null, nothing happens. Unlike setUISystemBarStyle, the swipe behaviour
 * is left unchanged.
 */
fun justHideStatusBar(window: Window) {
    window.insetsController?.let {
        it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
    }
}

/**
 * The insets of the system bars.
 */
fun newInsets(insets: WindowInsets) : Insets {
    // systemBars covers the status, navigation and caption bars.
    val bars = WindowInsets.Type.systemBars()
    return insets.getInsets(bars)
}

// reglages marges gauche et droite
fun setMargins(insets : Insets, params : ConstraintLayout.LayoutParams) : ConstraintLayout.LayoutParams  {
    // The left and right insets become side margins, and the top and bottom margins are forced to
    // 0.
    params.setMargins(insets.left, 0, insets.right, 0)
    return params
}

internal fun setUISystemBarStyle(show: Boolean, window: Window) {

    window.insetsController.let { controller ->
        controller?.let {
            val types = WindowInsets.Type.systemBars()
            if (show) {
                it.show(types)
            } else {
                it.hide(types)
            }
            // Applied on both show and hide, so hidden bars come back briefly on an edge swipe.
            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
}
