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
        // The insets are returned at once, so dispatch is not held up. The closure sees them about
        // 100 ms later on the main thread.
        GlobalScope.launch(Dispatchers.Main)  {
            delay(100L)
            closure(insets)
        }
        return insets
    }

internal fun resizeShadowBar(activity: Activity, insets: WindowInsets) {
    val tb = activity.findViewById<Toolbar>(R.id.toolBar)
    // redimensionner la barre ombre
    val i = newInsets(insets)
    // Shadow height is the top system-bar inset plus the toolbar height, e.g. 24 + 56 = 80 px.
    activity.findViewById<ConstraintLayout>(R.id.shadow_container).layoutParams.height =
        (i as Insets).top + tb.layoutParams.height

}

internal fun resizeTopBar(activity: Activity, insets: WindowInsets) {
    val tb = activity.findViewById<Toolbar>(R.id.toolBar)
    val tblp = tb.layoutParams as ConstraintLayout.LayoutParams
    val i = newInsets(insets)
    // regler insets  et redimensionner les barres
    val tc = activity.findViewById<ConstraintLayout>(R.id.top_container)
    val segmentControl = activity.findViewById<ConstraintLayout>(R.id.segmentControlContainer)
    // The segment control adds its measured height, or 0 when the view is absent, e.g. 24 + 56 +
    // 48 = 128 px.
    tc.layoutParams.height =
        (i as Insets).top + tb.layoutParams.height + (segmentControl?.height ?: 0)
    // reglages marges gauche et droite
    tb.layoutParams = setMargins(i, tblp)
}

    /**
     * This replaces any insets listener already set on rootView.
     */
    fun setUpWindowInsetsListener(rootView : View, closure: (WindowInsets) -> Unit) {
        rootView.setOnApplyWindowInsetsListener { v, insets ->
            dispatchInsetsDelayed(closure, v, insets)
        }
    }

fun justHideStatusBar(window: Window) {
    window.insetsController?.let {
        // When the window has no insets controller, nothing is hidden.
        it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
    }
}

/**
 * Returns android.graphics.Insets typed as Any, so callers must cast it back to Insets.
 */
fun newInsets(insets: WindowInsets) :  Any {
    val bars = WindowInsets.Type.systemBars()
    return insets.getInsets(bars)
}

// reglages marges gauche et droite
fun setMargins(insets : Any, params : ConstraintLayout.LayoutParams) : ConstraintLayout.LayoutParams  {
    val newinsets = insets as Insets
    // Only the left and right margins follow the insets. Top and bottom are reset to 0.
    params.setMargins(newinsets.left, 0, newinsets.right, 0)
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
            // Hidden bars reappear briefly after a swipe from the screen edge.
            it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }
}
