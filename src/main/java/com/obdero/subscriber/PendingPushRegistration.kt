/*
 * Holds a validated Firebase push token and derives two things from it: a hex SHA-256 signature
 * for one device-token, push-token and version combination, and an HTTPS POST that registers the
 * push token with the tenant API, using the device token as bearer authorization.
 */
package com.obdero.subscriber

import java.security.MessageDigest
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class PendingPushRegistration(private val fcmToken: String) {
    init {
        // Throws IllegalArgumentException at construction, so every instance holds 1 to 2048
        // characters from this set.
        require(Regex("[A-Za-z0-9_:.-]{1,2048}").matches(fcmToken)) { "INVALID_PUSH_TOKEN" }
    }

    override fun toString(): String = "PendingPushRegistration(REDACTED)"

    fun signature(deviceToken: String, version: String): String {
        // The NUL separators keep the field boundaries distinct, so ("ab","c") and ("a","bc") hash
        // differently, and a change to any one of the three values gives a new key.
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("${deviceToken}\u0000$fcmToken\u0000$version".toByteArray())
        // Each byte prints as two lowercase hex digits, which gives a 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun request(base: HttpUrl, deviceToken: String, version: String): Request {
        // Accepts only a bare https origin on port 443, so the relative path below always resolves
        // from the root.
        require(base.isHttps && base.port == 443 && base.username.isEmpty() && base.password.isEmpty() && base.encodedPath == "/" && base.query == null && base.fragment == null) { "INVALID_PUSH_BASE" }
        require(validToken(deviceToken)) { "INVALID_DEVICE_TOKEN" }
        return Request.Builder()
            .url(base.resolve("api/subscriber-app/push-token.php")!!)
            .header("Authorization", "Bearer $deviceToken")
            .header("Accept", "application/json")
            .post(JSONObject().put("fcm_token", fcmToken).put("platform", "ANDROID").put("app_version", version.take(32)).toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
    }
}
