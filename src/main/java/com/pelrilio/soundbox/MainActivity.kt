/*
 * Settings screen for the payment listener. It loads and saves the server URL and shop id in the
 * preferences file that UpiNotificationService reads. It also opens the system notification-access
 * settings and LogsActivity, and shows whether this package is an enabled notification listener.
 * The status check runs on load, on every onResume and on the refresh button, so the label updates
 * on return from the settings screen.
 */
package com.pelrilio.soundbox

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var tvStatus: TextView
    private lateinit var etServerUrl: EditText
    private lateinit var etShopId: EditText
    private lateinit var btnSave: Button
    private lateinit var btnPermission: Button
    private lateinit var btnOpenLogs: Button
    private lateinit var btnRefresh: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Views
        tvStatus = findViewById(R.id.tvStatus)
        etServerUrl = findViewById(R.id.etServerUrl)
        etShopId = findViewById(R.id.etShopId)
        btnSave = findViewById(R.id.btnSave)
        btnPermission = findViewById(R.id.btnPermission)
        btnOpenLogs = findViewById(R.id.btnOpenLogs)
        btnRefresh = findViewById(R.id.btnRefresh)

        loadSettings()

        // Settings Save
        btnSave.setOnClickListener {
            // Trimmed values are stored even when empty, and an empty string is a stored value, so
            // the defaults in loadSettings and in the service no longer apply after blank fields
            // are saved.
            val url = etServerUrl.text.toString().trim()
            val shopId = etShopId.text.toString().trim()

            val sharedPrefs: SharedPreferences = getSharedPreferences("KiraanaSoundboxPrefs", Context.MODE_PRIVATE)
            sharedPrefs.edit().apply {
                putString("server_url", url)
                putString("shop_id", shopId)
                apply()
            }

            Toast.makeText(this, "सेटिंग्स सुरक्षित कर दी गईं!", Toast.LENGTH_SHORT).show()
            AppLogger.log(this, "⚙️ सेटिंग्स अपडेट की गईं: Shop=$shopId")
        }

        // Notification Permission Link
        btnPermission.setOnClickListener {
            // Opens the system screen where notification access is granted; until it is granted
            // the service receives no notifications.
            val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
            startActivity(intent)
        }

        // Open Log / Audit Trail Page
        btnOpenLogs.setOnClickListener {
            val intent = Intent(this, LogsActivity::class.java)
            startActivity(intent)
        }

        // Refresh Status
        btnRefresh.setOnClickListener {
            checkServiceStatus()
        }
    }

    override fun onResume() {
        super.onResume()
        checkServiceStatus()
    }

    private fun loadSettings() {
        val sharedPrefs = getSharedPreferences("KiraanaSoundboxPrefs", Context.MODE_PRIVATE)
        // These fallbacks match the ones the service uses, so settings that were never saved
        // behave the same on both sides.
        val savedUrl = sharedPrefs.getString("server_url", "https://payments.example/api/v1/notify-payment")
        val savedShopId = sharedPrefs.getString("shop_id", "CH-CHD-0001")

        etServerUrl.setText(savedUrl)
        etShopId.setText(savedShopId)

        checkServiceStatus()
    }

    private fun checkServiceStatus() {
        val enabledListeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        // The setting lists enabled listener component names as one string, so a substring match
        // on the package name finds this app's listener; a null setting counts as inactive.
        val isEnabled = enabledListeners != null && enabledListeners.contains(packageName)

        if (isEnabled) {
            tvStatus.text = "स्थिति: सेवा सक्रिय है (Active) ✓"
            tvStatus.setTextColor(Color.parseColor("#00FF66")) // Green
        } else {
            tvStatus.text = "स्थिति: सेवा बंद है (Inactive) ❌"
            tvStatus.setTextColor(Color.parseColor("#FF5252")) // Red
        }
    }
}
