/*
 * The linked subscriber as the provider reports it; any field may be missing. Verified pairs it
 * with the device token that a successful verification returns.
 */
package com.obdero.subscriber

import org.json.JSONObject

data class Subscriber(
    val companyName: String?,
    val clientName: String?,
    val accountNumber: String?,
    val internetStatus: String?,
    val portalUrl: String?,
    val logoUrl: String?,
) {
    companion object {
        fun parse(json: JSONObject): Subscriber {
            fun text(key: String) = if (json.isNull(key)) null else json.optString(key).ifBlank { null }
            return Subscriber(
                text("company_name"),
                text("client_name"),
                text("account_number"),
                text("internet_status"),
                text("portal_url"),
                text("logo_url"),
            )
        }
    }
}

data class Verified(val token: String, val subscriber: Subscriber) {
    override fun toString(): String = "Verified(REDACTED, $subscriber)"
}
