/*
 * Tests the notification listener against a real HTTP server on a free loopback port. Before each
 * test, the saved URL and shop id are pointed at that server. Each test feeds the service a
 * synthetic StatusBarNotification, then checks the request bodies the server received and the
 * newest AppLogger entry. A post's result may be logged after onNotificationPosted returns, so
 * tests that expect a send poll the log for a success or failure mark before asserting. The answer
 * field sets the status code every request gets back.
 */
package com.pelrilio.soundbox

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Process
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UpiNotificationServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("KiraanaSoundboxPrefs", Context.MODE_PRIVATE)
    /**
     * Thread-safe, because the handler adds bodies on the server's threads while the test thread
     * reads them.
     */
    private val bodies = CopyOnWriteArrayList<String>()
    private var answer = 200
    /**
     * Port 0 lets the system choose a free port, which is read back through server.address when
     * the URL is saved.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun startServer() {
        server.createContext("/api/v1/notify-payment") { exchange ->
            bodies.add(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            // A length of -1 sends no response body, and answer is read per request, so a test can
            // change it before posting.
            exchange.sendResponseHeaders(answer, -1)
            exchange.close()
        }
        server.start()
        prefs.edit()
            .putString("server_url", "http://127.0.0.1:${server.address.port}/api/v1/notify-payment")
            .putString("shop_id", "SHOP-7").apply()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Lazy so that the preferences written in startServer are in place before the service is
     * created.
     */
    private val service by lazy { Robolectric.buildService(UpiNotificationService::class.java).create().get() }

    private fun post(pkg: String, title: String, text: String) {
        val notification = Notification().apply {
            extras.putString("android.title", title)
            extras.putCharSequence("android.text", text)
        }
        // The package name plays the sending app, and title and text sit under the standard
        // notification extras keys.
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, notification, Process.myUserHandle(), null, 0L))
    }

    /**
     * Entries are stored newest first and separated by a blank line, so this is the latest entry
     * alone.
     */
    private fun newestLog() = AppLogger.getLogs(app).substringBefore("\n\n")

    private fun awaitOutcome(): String {
        val end = System.currentTimeMillis() + 10_000
        // Checks every 20 ms for up to 10 seconds; on timeout it returns the newest entry anyway,
        // so the caller's assertion fails showing it.
        while (!newestLog().contains("❌") && !newestLog().contains("✅") && System.currentTimeMillis() < end) Thread.sleep(20)
        return newestLog()
    }

    @Test
    fun registeredAsNotificationListener() {
        val info = app.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE), 0).single().serviceInfo
        assertEquals(UpiNotificationService::class.java.name, info.name)
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", info.permission)
    }

    @Test
    fun paymentReachesPosServerOnce() {
        post("com.phonepe.app", "Payment received", "₹1,250.50 received from Ramesh")
        post("com.phonepe.app", "Payment received", "₹1,250.50 received from Ramesh")
        assertTrue(awaitOutcome().contains("✅ सफलता: ₹1250.5"))
        // Splitting on the send mark gives one part more than the number of sends, so 2 means the
        // two identical posts caused exactly one send.
        assertEquals(2, AppLogger.getLogs(app).split("📤").size)
        val body = JSONObject(bodies.single())
        assertEquals("SHOP-7", body.getString("shop_id"))
        // "₹1,250.50" must arrive with the grouping comma dropped, as 1250.5, while raw_text keeps
        // title and text joined by one space.
        assertEquals(1250.5, body.getDouble("amount"), 0.0)
        assertEquals("Payment received ₹1,250.50 received from Ramesh", body.getString("raw_text"))
    }

    @Test
    fun unsavedShopIdIsTheOneTheScreenShows() {
        prefs.edit().remove("shop_id").apply()
        post("com.phonepe.app", "PhonePe", "Received Rs.150 from Ramesh")
        awaitOutcome()
        // With no saved shop id, the service must send the same default the settings screen opens
        // with.
        assertEquals("CH-CHD-0001", JSONObject(bodies.single()).getString("shop_id"))
    }

    @Test
    fun serverErrorIsLogged() {
        answer = 500
        post("net.one97.paytm", "Paytm", "Rs. 20 credited to your account")
        assertTrue(awaitOutcome().contains("रिस्पॉन्स कोड 500"))
    }

    @Test
    fun connectionFailureIsLogged() {
        // Stopping the server before posting makes the connection attempt fail.
        server.stop(0)
        post("net.one97.paytm", "Paytm", "Rs. 20 credited to your account")
        assertTrue(awaitOutcome().contains("❌ कनेक्शन फेल"))
    }

    @Test
    fun otherPackageAndOutgoingPaymentAreIgnored() {
        post("com.example.chat", "Payment received", "₹500 received")
        // The first post comes from a package the service does not act on, and the second
        // describes money paid out; neither may be logged or sent.
        post("com.google.android.apps.nbu.paisa.user", "Google Pay", "You paid ₹500 to Ramesh")
        assertEquals("Abhi tak koi transaction ya log darj nahi hua hai.", AppLogger.getLogs(app))
        assertTrue(bodies.isEmpty())
    }

    @Test
    fun paymentWithoutAmountWarnsAndDoesNotPost() {
        // A payment-like text with no amount must leave a warning entry but no request.
        post("in.org.npci.upiapp", "BHIM", "Money received from Ramesh")
        assertTrue(newestLog().contains("⚠️ नोटिफिकेशन से अमाउंट नहीं पढ़ा जा सका!"))
        assertTrue(bodies.isEmpty())
    }
}
