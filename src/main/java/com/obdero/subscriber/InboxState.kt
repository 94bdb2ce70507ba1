/*
 * The inbox as shown: visible items, the active count, and whether the last sync failed or found
 * the session expired.
 */
package com.obdero.subscriber

data class InboxState(
    val items: List<InboxItem> = emptyList(),
    val count: Int = 0,
    val error: Boolean = false,
    val auth: Boolean = false,
)
