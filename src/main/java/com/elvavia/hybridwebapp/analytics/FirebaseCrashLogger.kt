package com.elvavia.hybridwebapp.analytics

import com.elvavia.logger.LoggerInterface
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Log lines and defined values go to Crashlytics, as log lines and custom keys.
 */
class FirebaseCrashLogger : LoggerInterface {
    override fun define(value: String, key: String) = FirebaseCrashlytics.getInstance().setCustomKey(key, value)

    override fun log(level: Int, message: String) = FirebaseCrashlytics.getInstance().log("$level: $message")
}
