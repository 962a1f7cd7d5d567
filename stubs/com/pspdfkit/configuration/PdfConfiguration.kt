// Stand-in for PSPDFKit's fragment configuration (the PDF renderer can't be had here).
package com.pspdfkit.configuration

import com.pspdfkit.configuration.theming.ThemeMode

data class PdfConfiguration(
    val isInvertColors: Boolean = false,
    val themeMode: ThemeMode = ThemeMode.DEFAULT
)
