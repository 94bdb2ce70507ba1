/*
 * One provider tenant: its code, the name shown to subscribers and its API base URL.
 */
package com.obdero.subscriber

data class TenantConfig(val code: String, val displayName: String, val apiBaseUrl: String)
