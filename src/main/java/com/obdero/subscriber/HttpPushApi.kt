/*
 * Sends one push registration to the provider and maps every outcome to a PushReply without
 * throwing, so any exception, including a JSON parse error, becomes RETRY.
 */
package com.obdero.subscriber

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import org.json.JSONObject

class HttpPushApi(
    private val client: OkHttpClient = HttpClients.create(),
    private val base: HttpUrl = "https://accounts.provider.example/".toHttpUrl(),
) : PushApi {
    override fun register(device: String, token: PendingPushRegistration, version: String) = try {
        client.newCall(token.request(base, device, version)).execute().use { response ->
            if (response.body?.contentType()?.subtype != "json") return@use PushReply.RETRY
            val source = response.body?.source() ?: return@use PushReply.RETRY
            // Bodies larger than 64 KiB are rejected
            if (source.request(65_537)) return@use PushReply.RETRY
            val body = JSONObject(source.readUtf8())
            // The content type is checked before the status, so a 401 without a JSON body is
            // retried rather than treated as AUTH.
            when {
                response.code == 401 &&
                    body.opt("success") == false &&
                    body.opt("error") is String -> PushReply.AUTH
                response.code == 200 && body.opt("success") == true -> PushReply.SUCCESS
                else -> PushReply.RETRY
            }
        }
    } catch (_: Exception) {
        PushReply.RETRY
    }
}
