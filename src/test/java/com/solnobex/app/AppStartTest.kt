/*
 * Checks what the application sets up at start in the test host (stored settings and push
 * initialization) and how reader logging reaches analytics and crash logs. It extends
 * ReaderTestBase for app and events().
 */
package com.solnobex.app

import android.content.Context
import com.elvavia.hybridwebapp.AppSetting
import com.elvavia.logger.Logger
import com.elvavia.pdfreader.ReaderTestBase
import com.elvavia.pdfreader.core.extension.PDFReaderLogger
import com.elvavia.pdfreader.core.extension.openReader
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : ReaderTestBase() {
    @Test
    fun startStoresTheProductionSettingAndStartsPush() {
        // The manifest's application is SolnoBexApplication, whose start writes url, appId and
        // type into the AppSetting.PREFS preferences.
        assertTrue(app is SolnoBexApplication)
        val setting = app.getSharedPreferences(AppSetting.PREFS, Context.MODE_PRIVATE)
        assertEquals("https://kiosk.example/std/v3/dist.zip", setting.getString("url", null))
        assertEquals(398, setting.getInt("appId", 0))
        assertEquals("PACKAGED", setting.getString("type", null))
        assertSame(app, OneSignal.context)
        assertEquals("YOUR_ONESIGNAL_APP_ID", OneSignal.appId)
    }

    @Test
    fun readerEventsReachAnalyticsOnlyOnceADocumentIdIsDefined() {
        // While the document id is empty, open_reader is not logged; the short poll with wait =
        // false keeps this check brief.
        PDFReaderLogger.defineDlyWith("")
        Logger.openReader()
        assertTrue(events("open_reader", wait = false).isEmpty())

        PDFReaderLogger.defineDlyWith("doc")
        Logger.openReader()
        val event = events("open_reader").single()
        assertEquals("native_reader", event.getString("category"))
        // Once "doc" is defined, exactly one event arrives, with category native_reader and a
        // numeric timestamp above 1_700_000_000.
        assertTrue(event.getString("timestamp")!!.toLong() > 1_700_000_000)
    }

    @Test
    fun logLinesReachCrashlytics() {
        // The logged line reaches the Crashlytics log with the message at its end, after whatever
        // prefix the logger adds.
        Logger.log(3, "something broke")
        assertTrue(FirebaseCrashlytics.getInstance().logs.any { it.endsWith("something broke") })
    }
}
