/*
 * Validates inbox ids and formats notification timestamps for display, falling back to a dash for
 * unusable input.
 */
package com.obdero.subscriber

import java.util.Locale

fun validInboxId(id: String) =
    id.matches(Regex("""[1-9][0-9]{0,18}""")) && id.toLongOrNull() != null

fun inboxTime(value: String): String = try {
    val match = Regex("""^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.\d+)?(?:Z|[+-]\d{2}:\d{2})$""")
        .matchEntire(value) ?: return "—"
    val month = match.groupValues[2].toInt()
    val day = match.groupValues[3].toInt()
    val hour24 = match.groupValues[4].toInt()
    val minute = match.groupValues[5].toInt()
    require(month in 1..12 && day in 1..31 && hour24 in 0..23 && minute in 0..59)
    val names = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    // The offset is ignored, so the time shows as written: hour 0 becomes 12 AM, 12 stays PM and
    // 13 becomes 1 PM.
    val meridiem = if (hour24 < 12) "AM" else "PM"
    val hour12 = when {
        hour24 == 0 -> 12
        hour24 > 12 -> hour24 - 12
        else -> hour24
    }
    String.format(Locale.US, "%s %d, %d:%02d %s", names[month - 1], day, hour12, minute, meridiem)
} catch (_: Exception) {
    "—"
}
