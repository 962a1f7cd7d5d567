package com.elvavia.hybridwebapp

import android.content.Context

enum class SettingType { PACKAGED }

/** In the order of SettingBundle's arguments. */
enum class SettingMode { PRODUCTION, BETA, PREPROD }

data class Setting(val url: String, val appId: Int, val type: SettingType)

data class SettingBundle(val production: Setting, val beta: Setting, val preProd: Setting)

object AppSetting {
    const val PREFS = "APP_SETTING"

    /**
     * Stores the bundle's setting for the mode as the app's one current setting.
     */
    fun applySettingBundle(context: Context, bundle: SettingBundle, mode: SettingMode) {
        val setting = when (mode) {
            SettingMode.PRODUCTION -> bundle.production
            SettingMode.BETA -> bundle.beta
            SettingMode.PREPROD -> bundle.preProd
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("url", setting.url)
            .putInt("appId", setting.appId)
            .putString("type", setting.type.name)
            .apply()
    }
}
