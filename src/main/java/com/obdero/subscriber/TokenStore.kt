/*
 * Abstracts token storage; clearIfMatches checks and clears under the store's lock, and clears
 * only when the stored token equals expected.
 */
package com.obdero.subscriber

interface TokenStore {
    fun read(): String?
    @Throws(AppFailure::class)
    fun save(token: String)
    fun clear()
    fun clearIfMatches(expected: String): Boolean = synchronized(this) {
        if (read() != expected) return@synchronized false
        clear()
        true
    }
}
