/*
 * Robolectric checks of the application object. The launched app must be a BaseMapApplication
 * whose night mode follows the "app_theme" preference as soon as it is committed. A local
 * "ADOWNLOAD_COMPLETE" broadcast for mapsforge content must open the downloaded file in
 * AddLocalRenderedMapActivity.
 */
package com.miberen.mapapp

import android.content.Intent
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApplicationTest {

    /**
     * A getter, so each use reads the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SplitCompatMapApplication

    @Test
    fun startsAndFollowsTheThemePreference() {
        assertTrue(app is BaseMapApplication)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        // commit() writes synchronously, so the changed night mode can be asserted on the next
        // line without waiting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_theme", "dark").commit()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun finishedMapDownloadOpensTheMapFile() {
        val map = File(app.filesDir, "alps.map").apply { writeText("map") }
        val done = Intent("ADOWNLOAD_COMPLETE")
            .putExtra("contentTypeId", "mapsforge").putExtra("uriString", "file://${map.absolutePath}")
        // sendBroadcastSync runs the receivers before it returns, so the activity it starts is
        // already queued when the shadow is read.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(done)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AddLocalRenderedMapActivity::class.java.name, started.component!!.className)
        assertEquals(map.absolutePath, started.getStringExtra("fpath"))

        // other content, or a file that is gone, starts nothing
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(Intent(done).putExtra("contentTypeId", "pdf"))
        map.delete()
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(done)
        // nextStartedActivity takes one intent off the queue, and the first was taken above. Null
        // here means neither the "pdf" broadcast nor the one for the deleted file started
        // anything.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
