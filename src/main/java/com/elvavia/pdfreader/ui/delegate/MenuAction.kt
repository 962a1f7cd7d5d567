/*
 * Declares what the reader's bar controller must provide: its visibility flag, the theme listener
 * and gesture detector it holds, building the tab and bottom bars, reacting to swipes, toggling
 * the bars, and teardown.
 */
package com.elvavia.pdfreader.ui.delegate

import android.graphics.PointF
import androidx.core.view.GestureDetectorCompat
import com.pspdfkit.ui.settings.SettingsModePicker

/**
 * The reader's bars: tabs, bottom bar, showing and hiding them.
 */
interface MenuAction {
    var barMenuVisibility: Boolean
    var configurationInterface: SettingsModePicker.OnModeChangedListener?
    var gestureDetectorCompat: GestureDetectorCompat?
    fun setSegmentControl()
    fun setBottomBar()
    fun horizontalSwipe(point: PointF)
    fun verticalSwipe(point: PointF)
    fun destroyMenu()
    fun restoreStatusBarStyle()
    fun toggleMenu(animated: Boolean, delay: Long)
}
