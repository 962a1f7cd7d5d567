package com.elvavia.pdfreader.core

import android.content.Context
import android.content.SharedPreferences
import com.elvavia.pdfreader.core.model.xml.Entity

enum class ModeType { PDF, ARTICLE }

enum class TocSize { FULL, FILTERED }

enum class TocType { JSON, NONE }

data class InfosForLogger(
    val page: List<String>,
    val mode: ModeType,
    val orientation: String,
    val entity: Entity?
)

object ReaderUtils {
    /** The reader's own preferences; the accessibility sheet reads the same file. */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("READER", Context.MODE_PRIVATE)
}

fun savePrefs(prefs: SharedPreferences, key: String, value: Any) {
    prefs.edit().apply {
        when (value) {
            is Boolean -> putBoolean(key, value)
            is Int -> putInt(key, value)
            is String -> putString(key, value)
        }
    }.apply()
}
