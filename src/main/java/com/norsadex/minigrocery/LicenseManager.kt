/*
 * Keeps a per-device licence for the app: it derives and stores a device id and a random secret,
 * fetches signed tokens from a licence service, and checks the stored token offline. Network calls
 * run on one background thread and report back on the main thread through callbacks. A busy flag
 * shared by request and payment lets only one call run at a time. A successful request verifies
 * the token, anchors the clock to its issue time and saves it; active and status then decode the
 * saved token again on every call.
 */
package com.norsadex.minigrocery

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

import org.json.JSONObject

class LicenseManager(context: Context) {
    private val context = context
    private val prefs = this.context.getSharedPreferences("zy_license_v1", Context.MODE_PRIVATE)
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Written on the worker thread and read on the caller's thread, so it is volatile; it is
     * cleared in a finally block before each callback is posted.
     */
    @Volatile private var busy = false
    /**
     * Both anchors stay 0 until a request succeeds in this instance, so until then now() measures
     * elapsed time from device boot.
     */
    private var anchorServer = 0L
    private var anchorElapsed = 0L
    val deviceId: String
    private val secret: String

    init {
        val settingId = Settings.Secure.getString(this.context.contentResolver, Settings.Secure.ANDROID_ID)
        // A blank id or the well-known shared emulator id is replaced by a random one
        val fallback = prefs.getString("id", null)
            ?: if (settingId.isNullOrBlank() || settingId == "9774d56d682e549c") UUID.randomUUID().toString() else settingId
        // A stored id is reused as is; otherwise the first 16 bytes of the SHA-256 digest are
        // written as uppercase hex, giving "ZYD-" plus 32 characters.
        deviceId = prefs.getString("id", null) ?: MessageDigest.getInstance("SHA-256").digest(("com.norsadex.minigrocery:$fallback").toByteArray()).take(16).joinToString("") { "%02X".format(it) }.let { "ZYD-$it" }
        // 32 random bytes become 64 lowercase hex characters, created once and then read back from
        // preferences.
        secret = prefs.getString("secret", null) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        // commit writes synchronously, so a randomly generated fallback is stored before any
        // request sends this id; otherwise the id would change on the next launch.
        prefs.edit().putString("id", deviceId).putString("secret", secret).commit()
    }

    // Clock that resists the device time being turned back, anchored to the last server issue time
    private fun now(): Long {
        val wall = System.currentTimeMillis()
        val last = prefs.getLong("lastClock", 0L)
        val trusted = LicenseProof.trustedNow(wall, last, anchorServer, SystemClock.elapsedRealtime() - anchorElapsed)
        // The result becomes the last clock value for the next call, unless the helper returned
        // Long.MAX_VALUE.
        if (trusted != Long.MAX_VALUE) prefs.edit().putLong("lastClock", trusted).apply()
        return trusted
    }

    /**
     * A token is "payload.signature": the signature is checked over the ASCII bytes of the
     * still-encoded payload. Any failed require throws IllegalArgumentException, and a missing
     * field throws from JSONObject; callers catch both.
     */
    private fun decode(token: String): JSONObject {
        val parts = token.split('.')
        require(parts.size == 2)
        val key = Base64.decode(PUBLIC_KEY, Base64.DEFAULT)
        require(LicenseProof.verify(key, parts[0].toByteArray(Charsets.US_ASCII), Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        val payload = JSONObject(String(Base64.decode(parts[0], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        require(payload.getInt("v") == 1)
        require(payload.getString("aud") == "com.norsadex.minigrocery")
        require(payload.getString("iss") == "Acme Labs")
        require(payload.getString("device") == deviceId)
        require(payload.getString("plan") in listOf("trial", "monthly", "yearly"))
        val offline = payload.getLong("offlineUntil")
        // offlineUntil may not be later than expiresAt.
        require(offline <= payload.getLong("expiresAt"))
        // Offline use may not extend more than 7 days past issue
        require(offline <= payload.getLong("issuedAt") + 604_800_000L)
        return payload
    }

    /**
     * With no saved token the empty string splits into one part, so decode throws and the result
     * is false.
     */
    fun active(): Boolean = try { val p = decode(prefs.getString("token", "")!!); LicenseProof.allowed(now(), p.getLong("issuedAt"), p.getLong("offlineUntil"), p.getLong("expiresAt")) } catch (_: Exception) { false }
    /**
     * The expiry is formatted in the device's default time zone; the second line calls active(),
     * which decodes the token a second time.
     */
    fun status(): String = try { val p = decode(prefs.getString("token", "")!!); val exp = SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US).format(Date(p.getLong("expiresAt"))); "${p.getString("plan").replaceFirstChar { it.uppercase() }} • Expires $exp\n${if (active()) "License active" else "Expired or online verification required"}" } catch (_: Exception) { "No active license • Start a trial or enter your key" }
    fun paymentOrder(): String = prefs.getString("paymentOrder", "") ?: ""
    fun savePaymentOrder(id: String) { prefs.edit().putString("paymentOrder", id).commit() }
    /**
     * Uses the wall clock rather than now(). With no saved sync time (0) it is always due;
     * otherwise it is due after 21,600,000 ms (6 hours) or whenever the licence is inactive.
     */
    fun syncDue(): Boolean = System.currentTimeMillis() - prefs.getLong("sync", 0L) > 6 * 60 * 60 * 1000L || !active()

    /**
     * If a call is already running, done runs at once on the caller's thread. extra is changed in
     * place to carry the device id and secret.
     */
    fun request(action: String, extra: JSONObject = JSONObject(), done: (Boolean, String) -> Unit) {
        if (busy) return done(false, "A license request is already running.")
        busy = true
        executor.execute {
            var ok = false
            var message = "Unable to connect. Check your internet and try again."
            try {
                val connection = try { extra.put("deviceId", deviceId).put("deviceSecret", secret); URL("$ENDPOINT/api/pos/$action").openConnection() as HttpURLConnection } catch (_: Exception) { null }
                connection?.apply {
                    try {
                        requestMethod = "POST"; connectTimeout = 15_000; readTimeout = 15_000; instanceFollowRedirects = false
                        setRequestProperty("Content-Type", "application/json"); doOutput = true
                        outputStream.use { it.write(extra.toString().toByteArray()) }
                        val code = responseCode
                        // Error bodies come from errorStream; a missing body is parsed as "{}".
                        val text = (if (code in 200..299) inputStream else errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
                        val data = JSONObject(text)
                        // Only exactly 200 stores a token; other 2xx codes take the error branch.
                        if (code == 200) {
                            val token = data.getString("token")
                            // decode runs before anything is saved, so an invalid token throws and
                            // leaves the old token and the connection error message in place.
                            anchorServer = decode(token).getLong("issuedAt")
                            anchorElapsed = SystemClock.elapsedRealtime()
                            // The last clock value is reset to the server's issue time.
                            prefs.edit().putString("token", token).putLong("lastClock", anchorServer).putLong("sync", System.currentTimeMillis()).commit()
                            ok = active(); message = if (ok) "License updated" else "License expired"
                        } else {
                            // A rejected refresh (401 or 403) deletes the saved token, so active()
                            // turns false.
                            if (action == "refresh" && code in listOf(401, 403)) prefs.edit().remove("token").commit()
                            message = data.optString("error", "License service unavailable. Try again.")
                        }
                    } catch (_: Exception) {}
                    finally { try { disconnect() } catch (_: Exception) {} }
                }
            } finally {
                busy = false
            }
            // The callback is dropped only when the context is an Activity that has been
            // destroyed; other contexts always receive it.
            handler.post { if ((context as? Activity)?.isDestroyed != true) done(ok, message) }
        }
    }

    /**
     * Shares the busy flag with request. Any 2xx returns the parsed body with an empty error; on
     * failure data stays null.
     */
    fun payment(action: String, extra: JSONObject = JSONObject(), done: (JSONObject?, String) -> Unit) {
        if (busy) return done(null, "A request is already running.")
        busy = true
        executor.execute {
            var data: JSONObject? = null
            var error = "Unable to connect. Check your internet. Your payment reference has been kept."
            try {
                val connection = try { URL("$ENDPOINT/api/pos/$action").openConnection() as HttpURLConnection } catch (_: Exception) { null }
                connection?.apply {
                    try {
                        requestMethod = "POST"; connectTimeout = 15_000; readTimeout = 20_000; instanceFollowRedirects = false
                        setRequestProperty("Content-Type", "application/json"); doOutput = true
                        outputStream.use { it.write(extra.put("deviceId", deviceId).put("deviceSecret", secret).toString().toByteArray()) }
                        val code = responseCode
                        val text = (if (code in 200..299) inputStream else errorStream)?.bufferedReader()?.use { it.readText() } ?: "{}"
                        val json = JSONObject(text)
                        if (code in 200..299) { error = ""; data = json } else {
                            // An orderId in an error body is saved, so the payment reference
                            // survives a failed call.
                            if (json.has("orderId")) savePaymentOrder(json.getString("orderId"))
                            error = json.optString("error", "Payment service unavailable")
                        }
                    } catch (_: Exception) {} finally { try { disconnect() } catch (_: Exception) {} }
                }
            } finally {
                busy = false
            }
            handler.post { if ((context as? Activity)?.isDestroyed != true) done(data, error) }
        }
    }

    /**
     * Calls submitted after shutdown are rejected by the executor.
     */
    fun close() = executor.shutdown()

    companion object {
        // The system property minigrocery.license.endpoint points the app at another licence service
        private val ENDPOINT = System.getProperty("minigrocery.license.endpoint") ?: "https://license-api.example"
        // Base64 key bytes that decode passes to LicenseProof.verify to check token signatures.
        private const val PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoh0SzUqCYoSkmg3mPskvwgw6zKnQdKZZ/rlYW4RlwqRVUKlY+kc4hzMC7P4h5N+Sv9xASHnmwwE/SQ2Wv35xXhcT4Pf6tEEpYnUVMR5Hdiul+xy1arTy5G92bRsIfaBh8mid3op3tHMZs2SmAc+kHhqi3qNIcrQiKdkb6n+pPOkBp20JjbXfoz/49OGFbSa3y99jcXiPy7+0lD0EnrUX/SEib4BiGRyf/yS0syMOlLhhVf8H8RsDS8dU+nh1qukjGTDmwQV170RQbEg2QB4vBHDL97ZsBT/+PTcPaGEabxjJYiL6xXAWtO9Yg+fPiQ9n/N1fI02P1FGRry05U+6SUwIDAQAB"
    }
}
