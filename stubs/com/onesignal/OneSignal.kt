// Stand-in for the OneSignal push SDK (a push service that can't be reached here): it keeps the
// context and app id it was started with and logs them.
package com.onesignal

import android.content.Context
import android.util.Log

object OneSignal {
    var context: Context? = null
        private set
    var appId: String? = null
        private set

    /**
     * Nothing registers for push here, unlike OneSignal's SDK.
     */
    @JvmStatic
    fun initWithContext(context: Context, appId: String) {
        this.context = context
        this.appId = appId
        Log.i("OneSignal", "push started for app $appId")
    }
}
