/*
 * Reads posted notifications from a fixed set of UPI apps and joins their title, text and big
 * text. The notification counts as a payment when that text holds one of several credit keywords
 * in English or Hindi. For a payment not yet handled under the same key and text, it logs the text
 * and takes the first rupee amount with extractAmount. When that amount is positive, it posts shop
 * id, amount and raw text as JSON to the URL saved by MainActivity, and every outcome goes through
 * AppLogger.
 */
package com.pelrilio.soundbox

import android.content.Context
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class UpiNotificationService : NotificationListenerService() {

    // वे एप्स जिन्हें सिस्टम सुनेगा (PhonePe, GPay, Paytm, BharatPe, BHIM)
    private val supportedPackages = setOf(
        "com.phonepe.app",
        "com.phonepe.app.business",
        "com.google.android.apps.nbu.paisa.user", // Google Pay
        "net.one97.paytm",                        // Paytm
        "com.bharatpe.app",                       // BharatPe
        "in.org.npci.upiapp"                      // BHIM App
    )
    /**
     * Maps each notification key to the last payment text handled for it, so a repost with
     * unchanged text is skipped while changed text under the same key is processed again.
     */
    private val handledTexts = HashMap<String, String>()

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        val statusBarNotification = sbn ?: return
        val packageName = statusBarNotification.packageName

        if (!supportedPackages.contains(packageName)) return

        val extras = statusBarNotification.notification.extras
        val title = extras.getCharSequence("android.title")?.toString() ?: ""
        val text = extras.getCharSequence("android.text")?.toString() ?: ""
        val bigText = extras.getCharSequence("android.bigText")?.toString() ?: ""
        
        val fullText = "$title $text $bigText".trim()
        Log.d("SOUNDBOX", "Notification from $packageName: $fullText")

        // भुगतान पुष्टि पहचानें (Success Keywords)
        val isPaymentReceived = fullText.contains("received", ignoreCase = true) ||
                fullText.contains("credited", ignoreCase = true) ||
                fullText.contains("paid you", ignoreCase = true) ||
                fullText.contains("प्राप्त", ignoreCase = true) ||
                fullText.contains("जमा", ignoreCase = true)

        if (isPaymentReceived) {
            // put returns the previous text for this key; equal text means this notification was
            // already handled, so it is not logged or sent twice.
            if (handledTexts.put(statusBarNotification.key, fullText) == fullText) return
            AppLogger.log(applicationContext, "🔔 पेमेंट प्राप्त हुई ($packageName): $fullText")
            val amount = extractAmount(fullText)
            // Zero is what extractAmount returns when nothing matches or parsing fails, so it
            // marks an unreadable amount.
            if (amount > 0.0) {
                sendWebhookToServer(amount, fullText)
            } else {
                AppLogger.log(applicationContext, "⚠️ नोटिफिकेशन से अमाउंट नहीं पढ़ा जा सका!")
            }
        }
    }

    private fun extractAmount(text: String): Double {
        // Regex जो रुपये का अमाउंट पहचानता है (जैसे: Rs. 150, INR 20, ₹ 100.50)
        val regex = Pattern.compile("(?:(?:Rs\\.?|INR|₹)\\s*|^\\s*)([0-9,]+(?:\\.[0-9]{1,2})?)", Pattern.CASE_INSENSITIVE)
        val matcher = regex.matcher(text)
        return if (matcher.find()) {
            val cleanStr = matcher.group(1)?.replace(",", "") ?: "0"
            cleanStr.toDoubleOrNull() ?: 0.0
        } else {
            0.0
        }
    }

    private fun sendWebhookToServer(amount: Double, rawText: String) {
        val sharedPrefs = getSharedPreferences("KiraanaSoundboxPrefs", Context.MODE_PRIVATE)
        // The elvis return fires only on a stored null; an empty or malformed stored URL reaches
        // URL() inside the coroutine, where the exception is caught and logged.
        val serverUrl = sharedPrefs.getString("server_url", "https://payments.example/api/v1/notify-payment") ?: return
        val shopId = sharedPrefs.getString("shop_id", "CH-CHD-0001") ?: "CH-CHD-0001"

        AppLogger.log(applicationContext, "📤 POS सर्वर पर भेजा जा रहा है (₹$amount) -> Shop: $shopId")

        // नेटवर्क कॉल बैकग्राउंड कोरूटाइन में करें
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL(serverUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.connectTimeout = 4000
                conn.readTimeout = 4000
                conn.doOutput = true

                // POS सर्वर का बॉडी फॉर्मेट (Payload)
                val payload = JSONObject().apply {
                    put("shop_id", shopId)
                    put("amount", amount)
                    put("raw_text", rawText)
                }

                OutputStreamWriter(conn.outputStream).use { writer ->
                    writer.write(payload.toString())
                    writer.flush()
                }

                val responseCode = conn.responseCode
                Log.d("SOUNDBOX", "Webhook response: $responseCode")

                // Only 200 is logged as success; any other code, including other 2xx codes, is
                // logged as a server error.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    AppLogger.log(applicationContext, "✅ सफलता: ₹$amount POS सर्वर द्वारा स्वीकार कर लिया गया (200 OK)")
                } else {
                    AppLogger.log(applicationContext, "❌ सर्वर त्रुटि: रिस्पॉन्स कोड $responseCode मिला")
                }
                conn.disconnect()

            } catch (e: Exception) {
                Log.e("SOUNDBOX", "Webhook Error: ${e.message}")
                AppLogger.log(applicationContext, "❌ कनेक्शन फेल/त्रुटि: ${e.message}")
            }
        }
    }
}
