// Stand-in for Firebase Crashlytics (a service that can't be reached here): log lines and custom
// keys are kept in memory and written to the Android log.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    val logs: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val customKeys: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /**
     * Nothing is dropped here; Crashlytics keeps only the latest 64 KB of log.
     */
    fun log(message: String) {
        logs.add(message)
        Log.i("Crashlytics", message)
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
        Log.i("Crashlytics", "key $key=$value")
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
