/*
 * Looks up a tenant by code at a fixed directory endpoint through the given OkHttp client and
 * turns a valid JSON answer into a TenantConfig. Every rejection, from a bad status to an inactive
 * tenant, throws IllegalStateException with the same TENANT_DIRECTORY message.
 */
package com.obdero.subscriber

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object TenantDirectory {
    private val directoryUrl = "https://directory.example/api/tenant.php".toHttpUrl()

    fun resolve(client: OkHttpClient, code: String): TenantConfig {
        // Codes are 2 to 32 characters: "ab" passes, while "a" or "-ab" throws
        // IllegalArgumentException before any request is made.
        require(code.matches(Regex("^[a-z0-9][a-z0-9_-]{1,31}$")))
        val url = directoryUrl.newBuilder().addQueryParameter("code", code).build()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code != 200 ||
                response.body?.contentType()?.subtype != "json"
            ) throw IllegalStateException("TENANT_DIRECTORY")
            val root = JSONObject(response.body?.string() ?: throw IllegalStateException("TENANT_DIRECTORY"))
            // Only a JSON boolean true passes; the string "true" is rejected.
            if (root.opt("success") != true) throw IllegalStateException("TENANT_DIRECTORY")
            val tenant = root.optJSONObject("tenant") ?: throw IllegalStateException("TENANT_DIRECTORY")
            val tenantCode = tenant.optString("tenant_code")
            val displayName = tenant.optString("display_name")
            val apiBaseUrl = tenant.optString("api_base_url")
            // The echoed code must match the requested one, and a missing active flag counts as
            // inactive.
            if (tenantCode != code || displayName.isBlank() || apiBaseUrl.isBlank() ||
                !tenant.optBoolean("active", false)
            ) throw IllegalStateException("TENANT_DIRECTORY")
            return TenantConfig(tenantCode, displayName, apiBaseUrl)
        }
    }
}
