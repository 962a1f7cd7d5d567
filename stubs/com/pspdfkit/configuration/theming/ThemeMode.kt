// Stand-in for PSPDFKit's theme modes (the PDF renderer can't be had here).
package com.pspdfkit.configuration.theming

enum class ThemeMode { DEFAULT, NIGHT }
