/*
 * Keeps the latest push token in a volatile field that other threads read, and calls the change
 * hook after every update.
 */
package com.obdero.subscriber

object PushRegistration {
    @Volatile private var pending: PendingPushRegistration? = null
    internal fun current(): PendingPushRegistration? = pending
    @Volatile internal var onChanged: (() -> Unit)? = null

    fun received(token: String) {
        // An invalid token clears the pending registration instead of throwing from the
        // constructor.
        pending = if (Regex("[A-Za-z0-9_:.-]{1,2048}").matches(token)) PendingPushRegistration(token) else null
        onChanged?.invoke()
    }

    fun ready(): Boolean = pending != null
    override fun toString(): String = "PushRegistration(REDACTED)"
}
