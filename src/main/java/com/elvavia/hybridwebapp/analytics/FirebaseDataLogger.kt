package com.elvavia.hybridwebapp.analytics

import android.content.Context
import android.os.Bundle
import com.elvavia.logger.DataKey
import com.elvavia.logger.LoggerInterface
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Sends each data map as an analytics event named by its ACTION, the other keys as parameters;
 * a defined value becomes a user property.
 */
class FirebaseDataLogger(context: Context) : LoggerInterface {
    private val analytics = FirebaseAnalytics.getInstance(context)

    override fun sendData(data: Map<DataKey, String>) {
        val params = Bundle()
        data.filterKeys { it != DataKey.ACTION }.forEach { (key, value) -> params.putString(key.name.lowercase(), value) }
        analytics.logEvent(data[DataKey.ACTION] ?: return, params)
    }

    override fun define(value: String, key: String) = analytics.setUserProperty(key, value)
}
