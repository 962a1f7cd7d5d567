/*
 * At startup, registers Firebase crash and data loggers with Logger, then builds packaged settings
 * for production, beta and pre-production and passes them to AppSetting with a default mode from
 * resources.
 */
package com.solnobex.app

import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.hybridwebapp.OneSignalApplication
import com.elvavia.hybridwebapp.Setting
import com.elvavia.hybridwebapp.SettingBundle
import com.elvavia.hybridwebapp.SettingMode
import com.elvavia.hybridwebapp.SettingType
import com.elvavia.hybridwebapp.analytics.FirebaseCrashLogger
import com.elvavia.hybridwebapp.analytics.FirebaseDataLogger
import com.elvavia.logger.Logger

class SolnoBexApplication : OneSignalApplication("YOUR_ONESIGNAL_APP_ID") {


    /**
     * One id is shared by all three environment settings, so changing it affects every
     * environment.
     */
    private val appId = 398

    override fun onCreate() {
        super.onCreate()

        Logger.add(FirebaseCrashLogger())
        Logger.add(FirebaseDataLogger(this))

        val productionSetting = Setting("https://kiosk.example/std/v3/dist.zip", appId, SettingType.PACKAGED)
        val betaSetting = Setting("https://kiosk-beta.example/std/v3/dist.zip", appId, SettingType.PACKAGED)
        val preProdSetting = Setting("https://kiosk-preprod.example/std/v3/dist.zip", appId, SettingType.PACKAGED)
        // valueOf needs the resource string to match a SettingMode constant name exactly;
        // otherwise onCreate throws IllegalArgumentException.
        val defaultSettingMode = SettingMode.valueOf(getString(R.string.defaultSettingMode))
        val settingBundle = SettingBundle(productionSetting, betaSetting, preProdSetting)
        AppSetting.applySettingBundle(this, settingBundle, defaultSettingMode)
    }
}
