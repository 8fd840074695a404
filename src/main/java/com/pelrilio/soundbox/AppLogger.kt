/*
 * Keeps one text log, newest entry first, under a key in the same preferences file that holds the
 * app's settings. log prepends a timestamped entry, getLogs returns the whole string or a fixed
 * placeholder when nothing is stored, and clearLogs removes the key so the placeholder shows
 * again.
 */
package com.pelrilio.soundbox

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppLogger {
    private const val PREFS_NAME = "KiraanaSoundboxPrefs"
    private const val KEY_LOGS = "app_logs"

    /**
     * Synchronized on the object so concurrent callers, such as the service's IO coroutines,
     * cannot interleave the read-prepend-write and drop an entry.
     */
    @Synchronized
    fun log(context: Context, message: String) {
        val timeFormat = SimpleDateFormat("dd MMM, HH:mm:ss", Locale.getDefault())
        val currentTime = timeFormat.format(Date())
        val logEntry = "[$currentTime] $message\n\n"

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existingLogs = prefs.getString(KEY_LOGS, "") ?: ""
        val updatedLogs = logEntry + existingLogs

        prefs.edit().putString(KEY_LOGS, updatedLogs).apply()
    }

    fun getLogs(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val logs = prefs.getString(KEY_LOGS, "")
        return if (logs.isNullOrEmpty()) {
            "Abhi tak koi transaction ya log darj nahi hua hai."
        } else {
            logs
        }
    }

    fun clearLogs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().remove(KEY_LOGS).apply()
    }
}
