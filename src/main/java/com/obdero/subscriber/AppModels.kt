/*
 * Checks and normalizes strings from the subscriber service (hex device tokens, verification
 * input, web links and ISO dates), and due-date formatting reuses the date check.
 */
package com.obdero.subscriber

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Only exactly 64 lowercase hex characters pass, so uppercase digits fail.
 */
fun validToken(token: String) = Regex("""^[a-f0-9]{64}$""").matches(token)

fun verificationTrim(value: String) = value.trim(' ', '\t', '\n', '\r', '\u0000', '\u000B')

/**
 * Returns the canonical URL only for HTTPS on port 443 with no credentials and a dotted host with
 * a letter TLD, so IP hosts fail.
 */
fun safeWebUrl(value: String?): String? {
    if (value == null || value.length > 2048) return null
    val url = value.toHttpUrlOrNull() ?: return null

    val host = url.host
    return if (
        url.isHttps &&
        url.port == 443 &&
        url.username.isEmpty() &&
        url.password.isEmpty() &&
        host.matches(Regex("""^(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\.)+[a-z]{2,63}$"""))
    ) url.toString() else null
}

/**
 * Calendar-invalid days make parse throw, which gives false.
 */
fun validDate(value: String) = try {
    value.matches(Regex("""^\d{4}-\d{2}-\d{2}$""")) && LocalDate.parse(value).year in 1..9999
} catch (_: Exception) {
    false
}

fun formatDueDate(value: String?, locale: Locale = Locale.getDefault()) =
    value?.takeIf(::validDate)?.let { LocalDate.parse(it).format(DateTimeFormatter.ofPattern("MMM d, yyyy", locale)) }
