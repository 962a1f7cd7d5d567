// Stand-in for PSPDFKit's settings picker item (the PDF renderer can't be had here): a plain
// button, white on blue while activated and black on light grey otherwise.
package com.pspdfkit.ui.settings

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class SettingsModePickerItem(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    init {
        val states = arrayOf(intArrayOf(android.R.attr.state_activated), intArrayOf())
        backgroundTintList = ColorStateList(states, intArrayOf(Color.rgb(0x15, 0x65, 0xC0), Color.rgb(0xE0, 0xE0, 0xE0)))
        setTextColor(ColorStateList(states, intArrayOf(Color.WHITE, Color.BLACK)))
    }
}
