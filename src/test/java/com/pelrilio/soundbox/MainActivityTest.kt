/*
 * Drives the settings screen under Robolectric and checks what it shows, stores and starts. The
 * activity is built lazily on the first view lookup. Whatever a test first writes to the shared
 * preferences or to the secure list of enabled notification listeners therefore decides how the
 * screen opens. The preferences file and keys are the ones the service test seeds, so saved
 * settings are checked where the service reads them. Status text and colour follow whether the
 * service component is in that list.
 */
package com.pelrilio.soundbox

import android.content.Context
import android.graphics.Color
import android.provider.Settings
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
    /**
     * setup runs create, start and resume, so the fields and the status are filled in by the time
     * any view is read.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /**
     * Values here are package/class component names, and listing the service's component is what
     * the screen reports as active.
     */
    private fun grantAccess() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        "com.pelrilio.soundbox/com.pelrilio.soundbox.UpiNotificationService")
    private fun view(id: Int) = activity.findViewById<TextView>(id)
    private fun click(id: Int) = view(id).performClick()

    private fun assertOpened(url: String, shopId: String, status: String, color: String) {
        assertEquals(url, view(R.id.etServerUrl).text.toString())
        assertEquals(shopId, view(R.id.etShopId).text.toString())
        assertTrue(view(R.id.tvStatus).text.contains(status))
        // Colours are compared as packed ARGB ints, which is the form currentTextColor returns.
        assertEquals(Color.parseColor(color), view(R.id.tvStatus).currentTextColor)
    }

    @Test
    fun opensWithDefaultsAndInactiveStatus() =
        assertOpened("https://payments.example/api/v1/notify-payment", "CH-CHD-0001", "(Inactive)", "#FF5252")

    @Test
    fun opensWithSavedSettingsAndActiveStatus() {
        prefs.edit().putString("server_url", "http://127.0.0.1:8080/x").putString("shop_id", "SHOP-7").apply()
        grantAccess()
        assertOpened("http://127.0.0.1:8080/x", "SHOP-7", "(Active)", "#00FF66")
    }

    @Test
    fun saveStoresTrimmedSettingsWhereTheServiceReadsThem() {
        view(R.id.etServerUrl).text = "  http://127.0.0.1:9/x "
        view(R.id.etShopId).text = " SHOP-7 "
        click(R.id.btnSave)
        assertEquals("http://127.0.0.1:9/x", prefs.getString("server_url", null))
        assertEquals("SHOP-7", prefs.getString("shop_id", null))
        assertEquals("सेटिंग्स सुरक्षित कर दी गईं!", ShadowToast.getTextOfLatestToast())
        assertTrue(AppLogger.getLogs(app).contains("सेटिंग्स अपडेट की गईं: Shop=SHOP-7"))
    }

    @Test
    fun permissionButtonOpensListenerSettings() {
        click(R.id.btnPermission)
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun refreshShowsActiveOnceAccessIsGranted() {
        // Builds the activity before access is granted, so the status starts inactive and only the
        // refresh click can turn it active.
        activity
        grantAccess()
        click(R.id.btnRefresh)
        assertTrue(view(R.id.tvStatus).text.contains("(Active)"))
    }

    @Test
    fun logsButtonOpensLogsActivity() {
        click(R.id.btnOpenLogs)
        assertEquals(LogsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
