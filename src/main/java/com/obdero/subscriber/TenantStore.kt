/*
 * Holds one fixed tenant: read and apiBase ignore the context and always return it, and save only
 * accepts that same code and API base, throwing otherwise.
 */
package com.obdero.subscriber

import android.content.Context
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

object TenantStore {
    private const val NAME = "Example Provider"
    private const val CODE = "exampleprovider"
    private const val API = "https://accounts.provider.example/"

    fun read(context: Context): TenantConfig {
        return TenantConfig(CODE, NAME, API)
    }

    fun save(context: Context, tenant: TenantConfig) {
        require(tenant.code == CODE && tenant.apiBaseUrl == API) { "TENANT_NOT_ALLOWED" }
    }

    fun apiBase(context: Context): HttpUrl = API.toHttpUrl()
}
