// Stand-in for Firebase Analytics (a service that can't be reached here): events and user
// properties are kept in memory, one instance per application, and written to the Android log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.WeakHashMap

class FirebaseAnalytics private constructor() {
    val events: MutableList<Pair<String, Bundle>> = java.util.Collections.synchronizedList(mutableListOf())
    val userProperties: MutableMap<String, String?> = java.util.concurrent.ConcurrentHashMap()

    fun logEvent(name: String, params: Bundle?) {
        // Any name is kept here, unlike Firebase Analytics, which drops events whose names break
        // its length and character rules.
        events.add(name to (params ?: Bundle()))
        Log.i("FirebaseAnalytics", "event $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        if (value == null) userProperties.remove(name) else userProperties[name] = value
        Log.i("FirebaseAnalytics", "user property $name=$value")
    }

    companion object {
        private val instances = WeakHashMap<Context, FirebaseAnalytics>()

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics =
            instances.getOrPut(context.applicationContext) { FirebaseAnalytics() }
    }
}
