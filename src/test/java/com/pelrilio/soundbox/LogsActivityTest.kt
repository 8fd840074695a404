/*
 * Checks the log screen under Robolectric: two entries written through AppLogger before the
 * activity starts must show newest first, and the clear button must empty the log and show the
 * no-entries message.
 */
package com.pelrilio.soundbox

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogsActivityTest {
    @Test
    fun showsNewestEntryFirstAndClears() {
        val app = RuntimeEnvironment.getApplication()
        AppLogger.log(app, "first")
        AppLogger.log(app, "second")
        val activity = Robolectric.buildActivity(LogsActivity::class.java).setup().get()
        val content = activity.findViewById<TextView>(R.id.tvLogsContent)
        // Entries are split by blank lines, so the text before the first one is the newest entry,
        // and its message follows a prefix ending in "] ".
        assertTrue(content.text.toString().substringBefore("\n\n").endsWith("] second"))
        assertTrue(content.text.contains("first"))

        activity.findViewById<Button>(R.id.btnClearLogs).performClick()
        assertEquals("Abhi tak koi transaction ya log darj nahi hua hai.", content.text.toString())
    }
}
