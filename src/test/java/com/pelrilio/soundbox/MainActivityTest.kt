package com.pelrilio.soundbox

import android.content.Context
import android.graphics.Color
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("KiraanaSoundboxPrefs", Context.MODE_PRIVATE)

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun grantAccess() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        "com.pelrilio.soundbox/com.pelrilio.soundbox.UpiNotificationService")
    private fun MainActivity.status() = findViewById<TextView>(R.id.tvStatus)

    @Test
    fun opensWithDefaultsAndInactiveStatus() {
        val activity = open()
        assertEquals("https://payments.example/api/v1/notify-payment", activity.findViewById<EditText>(R.id.etServerUrl).text.toString())
        assertEquals("CH-CHD-0001", activity.findViewById<EditText>(R.id.etShopId).text.toString())
        assertTrue(activity.status().text.contains("Inactive"))
        assertEquals(Color.parseColor("#FF5252"), activity.status().currentTextColor)
    }

    @Test
    fun opensWithSavedSettingsAndActiveStatus() {
        prefs.edit().putString("server_url", "http://127.0.0.1:8080/api/v1/notify-payment").putString("shop_id", "SHOP-7").apply()
        grantAccess()
        val activity = open()
        assertEquals("http://127.0.0.1:8080/api/v1/notify-payment", activity.findViewById<EditText>(R.id.etServerUrl).text.toString())
        assertEquals("SHOP-7", activity.findViewById<EditText>(R.id.etShopId).text.toString())
        assertTrue(activity.status().text.contains("(Active)"))
        assertEquals(Color.parseColor("#00FF66"), activity.status().currentTextColor)
    }

    @Test
    fun saveStoresTrimmedSettingsWhereTheServiceReadsThem() {
        val activity = open()
        activity.findViewById<EditText>(R.id.etServerUrl).setText("  http://127.0.0.1:9/x ")
        activity.findViewById<EditText>(R.id.etShopId).setText(" SHOP-7 ")
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("http://127.0.0.1:9/x", prefs.getString("server_url", null))
        assertEquals("SHOP-7", prefs.getString("shop_id", null))
        assertEquals("सेटिंग्स सुरक्षित कर दी गईं!", ShadowToast.getTextOfLatestToast())
        assertTrue(AppLogger.getLogs(app).contains("सेटिंग्स अपडेट की गईं: Shop=SHOP-7"))
    }

    @Test
    fun permissionButtonOpensListenerSettings() {
        val activity = open()
        activity.findViewById<Button>(R.id.btnPermission).performClick()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun refreshShowsActiveOnceAccessIsGranted() {
        val activity = open()
        grantAccess()
        activity.findViewById<Button>(R.id.btnRefresh).performClick()
        assertTrue(activity.status().text.contains("(Active)"))
    }

    @Test
    fun logsButtonOpensLogsActivity() {
        val activity = open()
        activity.findViewById<Button>(R.id.btnOpenLogs).performClick()
        assertEquals(LogsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
