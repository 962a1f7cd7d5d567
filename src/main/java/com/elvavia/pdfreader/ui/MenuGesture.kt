package com.elvavia.pdfreader.ui

import android.graphics.PointF
import android.view.GestureDetector
import android.view.MotionEvent
import com.elvavia.pdfreader.ui.delegate.MenuAction
import kotlin.math.abs

/**
 * A single tap toggles the bars; a scroll or fling is a horizontal or vertical swipe by its larger
 * axis.
 */
class MenuGesture(private val menuAction: MenuAction) : GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        menuAction.toggleMenu(true, 0)
        return true
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean =
        swipe(e2, distanceX, distanceY)

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean =
        swipe(e2, velocityX, velocityY)

    private fun swipe(e: MotionEvent, x: Float, y: Float): Boolean {
        val point = PointF(e.x, e.y)
        if (abs(x) > abs(y)) menuAction.horizontalSwipe(point) else menuAction.verticalSwipe(point)
        return false
    }
}
