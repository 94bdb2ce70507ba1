/*
 * Messages the screen shows; MainActivity maps each to its string.
 */
package com.obdero.subscriber

enum class UiMessage {
    VERIFY_FAILED,
    CONNECT_FAILED,
    REFRESH_FAILED,
    SERVER_FAILED,
    RATE_LIMIT,
    STORAGE_FAILED,
    AUTH_EXPIRED,
    ALREADY_LINKED,
    UNLINK_FAILED,
}
