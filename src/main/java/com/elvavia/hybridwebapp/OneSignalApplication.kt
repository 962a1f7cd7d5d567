package com.elvavia.hybridwebapp

import android.app.Application
import com.onesignal.OneSignal

/**
 * Application that starts push with its OneSignal app id.
 */
open class OneSignalApplication(private val appId: String) : Application() {
    override fun onCreate() {
        super.onCreate()
        OneSignal.initWithContext(this, appId)
    }
}
