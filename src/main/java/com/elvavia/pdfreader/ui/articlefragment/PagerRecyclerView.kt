package com.elvavia.pdfreader.ui.articlefragment

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView that leaves scroll gestures to its children while the adapter
 * does not allow swiping.
 */
class PagerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0) : RecyclerView(context, attrs, defStyle) {
    inner class ScrollDetector() : GestureDetector.SimpleOnGestureListener() {

        /**
         * Returning true makes onInterceptTouchEvent return false, which leaves the gesture to the
         * child.
         */
        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            // A consumed scroll is left to the child view instead of being intercepted.
            return !(adapter as RxeAdapter).canSwipe
        }
    }
    private val gestureDetector : GestureDetector = GestureDetector(context, ScrollDetector())
    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        // Fall back to the default behaviour when the WebView gesture handling is bypassed.
        if(bypassWebviewGesture)
            return super.onInterceptTouchEvent(e)
        // Each new gesture starts with swiping disallowed; canSwipe must become true during the
        // gesture for the pager to take the scroll. The adapter must be an RxeAdapter.
        if(e.action == MotionEvent.ACTION_DOWN)
            (adapter as RxeAdapter).canSwipe = false
        val onInterceptTouchEvent = gestureDetector.onTouchEvent(e)
        return if (onInterceptTouchEvent)
            false
        else
            super.onInterceptTouchEvent(e)
    }

    companion object{
        /**
         * This is shared by every PagerRecyclerView instance.
         */
        internal var bypassWebviewGesture: Boolean = false
    }
}
