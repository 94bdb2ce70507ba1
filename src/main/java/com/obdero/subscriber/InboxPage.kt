/*
 * Turns one server JSON response into an InboxPage holding the active count, the notification
 * items and an optional cursor. Rows are parsed one at a time by parseItem. Bad rows and repeated
 * ids are dropped without failing the page. Any page-level problem is rethrown as AppFailure with
 * FailureKind.SERVER.
 */
package com.obdero.subscriber

import org.json.JSONObject

data class InboxPage(
    val items: List<InboxItem>,
    val count: Int,
    val next: String?,
) {
    companion object {
        fun parse(json: JSONObject): InboxPage = try {
            val count = json.getInt("active_count")
            require(count >= 0)
            val rows = json.getJSONArray("notifications")
            // More than 25 rows rejects the whole page rather than truncating it, because the
            // require throws into the outer catch.
            require(rows.length() <= 25)
            // Malformed rows are skipped and duplicate ids keep their first occurrence.
            val items = buildList<InboxItem> {
                for (index in 0 until rows.length()) {
                    val parsed = try {
                        parseItem(rows.getJSONObject(index))
                    } catch (exc: Exception) {
                        null
                    }
                    // For example, ids a, b, a give items a and b.
                    parsed?.let { item -> if (none { it.id == item.id }) add(item) }
                }
            }
            // org.json's isNull is also true for a missing key, so an absent or null cursor both
            // become null.
            val serverNext = if (json.isNull("next_before_id")) {
                null
            } else {
                json.getString("next_before_id")
            }
            // A cursor that fails validInboxId becomes null, so the page has no next cursor
            // instead of failing.
            InboxPage(
                items = items,
                count = count,
                next = serverNext?.takeIf { validInboxId(it) },
            )
        } catch (exc: Exception) {
            throw AppFailure(FailureKind.SERVER)
        }

        /**
         * Every require or getString failure here throws, and the catch around the call only drops
         * this row.
         */
        private fun parseItem(row: JSONObject): InboxItem {
            val id = row.getString("id")
            require(validInboxId(id))
            val title = row.getString("title")
            require(title.isNotBlank() && title.length <= 200)
            val body = row.getString("body")
            require(body.isNotBlank() && body.length <= 1000)
            val createdAt = row.getString("created_at")
            // An absent, null or blank image_url all give null.
            val rawImageUrl = if (row.has("image_url") && !row.isNull("image_url")) {
                row.optString("image_url", "").trim().ifEmpty { null }
            } else {
                null
            }
            // Anything not matching this relative uploads path, such as an absolute URL, loses its
            // image but keeps the row.
            val safeImageUrl = if (rawImageUrl != null &&
                Regex("^/uploads/subscriber-notifications/[a-f0-9]{48}\\.webp$")
                    .matches(rawImageUrl)
            ) {
                rawImageUrl
            } else {
                null
            }
            return InboxItem(
                id = id,
                title = title,
                body = body,
                createdAt = createdAt,
                imageUrl = safeImageUrl,
            )
        }
    }
}
