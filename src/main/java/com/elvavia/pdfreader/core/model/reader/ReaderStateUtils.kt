package com.elvavia.pdfreader.core.model.reader

import android.content.res.Configuration
import android.content.res.Resources

internal fun deviceOrientation(): String =
    if (Resources.getSystem().configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape"
    else "portrait"
