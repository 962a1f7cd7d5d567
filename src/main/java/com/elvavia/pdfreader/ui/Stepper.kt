/*
 * A compound view that holds an integer size between minValue and maxValue, changed one step at a
 * time by a minus and a plus button. Clicks go through the size setter, which enables each button
 * only while a step in its direction stays in range, and then report the new value to
 * sizeListener; assigning size directly updates the buttons without calling the listener.
 */
package com.elvavia.pdfreader.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import com.elvavia.pdfreader.R

class Stepper @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    var sizeListener: ((Int) -> Unit)? = null

    /**
     * The initial value skips the setter, so the buttons reflect it only after the first
     * assignment or click.
     */
    var size = 12
        set(value) {
            // Button states follow the incoming value: with bounds 12 to 20, size 20 disables plus
            // and leaves minus enabled.
            findViewById<AppCompatButton>(R.id.a_minus)?.isEnabled = value > minValue
            findViewById<AppCompatButton>(R.id.a_plus)?.isEnabled = value < maxValue
            field = value
        }
    var maxValue: Int = 20
    var minValue: Int = 12


    init {
        View.inflate(context, R.layout.pdfreader_stepper, rootView as ViewGroup)

        findViewById<AppCompatButton>(R.id.a_minus)
            ?.setOnClickListener(null)
        findViewById<AppCompatButton>(R.id.a_minus)
            .setOnClickListener { decrementSize(it) }
        findViewById<AppCompatButton>(R.id.a_plus)
            ?.setOnClickListener(null)
        findViewById<AppCompatButton>(R.id.a_plus)
            .setOnClickListener { incrementSize(it) }

    }

    private fun decrementSize(view: View) {
        val newSize = size - 1
        // A step past minValue leaves size unchanged and only disables minus; at the default size
        // 12 a click computes 11 and stops here.
        if (newSize < minValue) {
            findViewById<AppCompatButton>(R.id.a_minus)?.isEnabled = false
            return
        }
        size = newSize
        sizeListener?.invoke(size)
        findViewById<AppCompatButton>(R.id.a_plus)?.isEnabled = true
    }

    private fun incrementSize(view: View) {
        val newSize = size + 1
        if (newSize > maxValue) {
            findViewById<AppCompatButton>(R.id.a_plus)?.isEnabled = false
            return
        }
        size = newSize
        sizeListener?.invoke(size)
        findViewById<AppCompatButton>(R.id.a_minus)?.isEnabled = true
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    fun numericStepperListener(f: (size: Int) -> Unit) {
        sizeListener = f
    }

    /**
     * Request to clean up the view: detaches the click listeners and the size listener.
     */
    fun release() {
        findViewById<AppCompatButton>(R.id.a_minus)
            ?.setOnClickListener(null)
        findViewById<AppCompatButton>(R.id.a_plus)
            ?.setOnClickListener(null)
        sizeListener = null
    }

}
