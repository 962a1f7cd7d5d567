package com.elvavia.pdfreader.core.viewmodel

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elvavia.pdfreader.core.ModeType
import com.elvavia.pdfreader.core.model.reader.AccessibilityModel
import com.elvavia.pdfreader.core.savePrefs
import com.pspdfkit.configuration.theming.ThemeMode

/**
 * The accessibility settings: each change is stored in the reader's preferences, then published.
 */
class AccessibilityViewModel(private val prefs: SharedPreferences, private val readingMode: LiveData<ModeType>) {
    private val model = MutableLiveData(
        AccessibilityModel(
            appearance = ThemeMode.valueOf(prefs.getString("THEME_MODE", null) ?: ThemeMode.DEFAULT.name),
            fontSize = prefs.getInt("FONT_SIZE", 15),
            fontDys = prefs.getBoolean("XML_FONT_DYS", false)
        )
    )

    /** Its modeType is the reader's current reading mode. */
    fun model(): LiveData<AccessibilityModel> = model.apply { value?.modeType = readingMode.value ?: ModeType.PDF }

    private fun update(change: AccessibilityModel.() -> Unit) {
        model.value = (model.value ?: AccessibilityModel()).copy(modeType = readingMode.value ?: ModeType.PDF).apply(change)
    }

    fun updateAppearance(mode: ThemeMode) {
        savePrefs(prefs, "THEME_MODE", mode.name)
        update { appearance = mode }
    }

    fun updateFontSize(size: Int) {
        savePrefs(prefs, "FONT_SIZE", size)
        update { fontSize = size }
    }

    fun updateFontsDys(active: Boolean) {
        savePrefs(prefs, "XML_FONT_DYS", active)
        update { fontDys = active }
    }

    fun onActiveTTS(active: Boolean) = update { ttsIsActive = active }
}
