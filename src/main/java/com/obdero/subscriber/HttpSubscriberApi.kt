/*
 * Talks to the subscriber account endpoints. Each call builds a JSON body and sends it through
 * post, which attaches the bearer token, checks status, type and size, and reports failures as
 * AppFailure kinds. verify needs no token and returns the token the other calls use.
 */
package com.obdero.subscriber

import java.io.IOException
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class HttpSubscriberApi(
    private val client: OkHttpClient = HttpClients.create(),
    private val base: HttpUrl = "https://accounts.provider.example/".toHttpUrl(),
) : SubscriberApi, InboxApi {

    init {
        // Construction throws unless base is HTTPS without credentials or a query, since every
        // route is resolved against it.
        require(base.isHttps && base.username.isEmpty() && base.password.isEmpty() && base.query == null)
    }

    private fun post(route: String, body: JSONObject, token: String? = null): JSONObject {
        // resolve appends the route only when base ends in a slash, so the default base gives
        // /api/subscriber-app/verify.php.
        val request = Request.Builder()
            .url(base.resolve("api/subscriber-app/$route.php")!!)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        token?.let {
            // A malformed stored token fails as AUTH before any request is sent.
            if (!validToken(it)) throw AppFailure(FailureKind.AUTH)
            request.header("Authorization", "Bearer $it")
        }

        val response = try {
            client.newCall(request.build()).execute()
        } catch (_: IOException) {
            throw AppFailure(FailureKind.NETWORK)
        } catch (_: Exception) {
            throw AppFailure(FailureKind.SERVER)
        }

        return try {
        response.use {
            // Status checks run before the body is read, so 429 and 5xx map by their code alone,
            // whatever their body holds.
            if (it.code == 429) throw AppFailure(FailureKind.RATE_LIMIT)
            if (it.code >= 500) throw AppFailure(FailureKind.SERVER)
            if (it.body?.contentType()?.subtype != "json") throw AppFailure(FailureKind.SERVER)
            val source = it.body?.source() ?: throw AppFailure(FailureKind.SERVER)
            // Bodies larger than 64 KiB are rejected
            if (source.request(65_537)) throw AppFailure(FailureKind.SERVER)
            val payload = try {
                JSONObject(source.readUtf8())
            } catch (_: Exception) {
                throw AppFailure(FailureKind.SERVER)
            }
            when {
                // ALREADY_LINKED needs the verify route, a 409 and this exact code string, and any
                // other 409 falls through to SERVER.
                route == "verify" &&
                    it.code == 409 &&
                    payload.opt("success") == false &&
                    payload.opt("code") == "ACCOUNT_ALREADY_LINKED" ->
                        throw AppFailure(FailureKind.ALREADY_LINKED)
                it.code == 401 && payload.opt("success") == false ->
                        throw AppFailure(FailureKind.AUTH)
                // Success needs a 2xx code and success exactly true, so a 200 with success missing
                // or given as the string "true" is SERVER.
                !it.isSuccessful || payload.opt("success") != true -> throw AppFailure(FailureKind.SERVER)
                    else -> payload
                }
            }
        } catch (e: AppFailure) {
            // Rethrowing first keeps the kinds chosen above from being remapped to SERVER by the
            // generic catch.
            throw e
        } catch (_: IOException) {
            throw AppFailure(FailureKind.NETWORK)
        } catch (_: Exception) {
            throw AppFailure(FailureKind.SERVER)
        }
    }

    override fun verify(
        account: String,
        surname: String,
        device: String,
        version: String,
    ): Verified {
        // Account and surname lose surrounding whitespace and NUL characters, and device and
        // version are capped at 100 and 32 chars.
        val payload = JSONObject()
            .put("account_number", verificationTrim(account))
            .put("last_name", verificationTrim(surname))
            .put("device_name", device.take(100))
            .put("platform", "ANDROID")
            .put("app_version", version.take(32))
        val response = post("verify", payload)
        val token = response.opt("device_token") as? String
        // A missing or malformed token counts as a server fault even after a successful reply.
        if (token == null || !validToken(token)) throw AppFailure(FailureKind.SERVER)
        return Verified(token, Subscriber.parse(response))
    }

    override fun inbox(token: String, before: String?): InboxPage {
        val body = JSONObject().apply { before?.let { put("before_id", it) } }
        return InboxPage.parse(post("notifications", body, token))
    }

    override fun dismiss(token: String, id: String) {
        post("dismiss-notification", JSONObject().put("notification_id", id), token)
    }

    override fun unlink(token: String) {
        post("unlink", JSONObject(), token)
    }

    override fun status(token: String) = Subscriber.parse(post("status", JSONObject(), token))
}
