/*
 * Shows AppLogger's stored text; the clear button deletes it and reads it again, so the view then
 * shows the empty-log placeholder rather than blank text.
 */
package com.pelrilio.soundbox

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class LogsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logs)

        val tvLogsContent = findViewById<TextView>(R.id.tvLogsContent)
        val btnClearLogs = findViewById<Button>(R.id.btnClearLogs)

        tvLogsContent.text = AppLogger.getLogs(this)

        btnClearLogs.setOnClickListener {
            AppLogger.clearLogs(this)
            tvLogsContent.text = AppLogger.getLogs(this)
        }
    }
}
