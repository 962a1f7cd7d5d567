// Stand-in for PSPDFKit's settings picker (the PDF renderer can't be had here): only its listener.
package com.pspdfkit.ui.settings

import com.pspdfkit.configuration.theming.ThemeMode

class SettingsModePicker {
    interface OnModeChangedListener {
        fun onThemeChanged(themeMode: ThemeMode)
    }
}
