/*
 * Decides whether the current device and push token still need registering and calls the API at
 * most once per sync. It returns a state and a retry delay for PushRuntime. Progress is kept in a
 * PushSyncRecord keyed by the registration signature.
 */
package com.obdero.subscriber

class PushSyncEngine(
    private val devices: TokenStore,
    private val tokens: () -> PendingPushRegistration?,
    private val markers: PushSyncStore,
    private val api: PushApi,
    private val version: String,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    fun sync(): PushResult {
        // Any exception becomes a pending state with a one-minute retry.
        return try { runSync() } catch (_: Exception) { PushResult(PushState.PENDING, 60_000) }
    }
    private fun runSync(): PushResult {
    val device = devices.read() ?: return PushResult(PushState.WAITING)
    val token = tokens() ?: return PushResult(PushState.WAITING)
    val key = token.signature(device, version)
    val record = markers.read()
    if (record.success == key) return PushResult(PushState.READY)
    val current = now()
    if (record.retryKey == key && record.retryAt > current) {
        return PushResult(PushState.PENDING, (record.retryAt - current).coerceAtMost(3_600_000L))
    }
    val result = api.register(device, token, version)
    // Reading again after the network call catches a device token that changed mid-request. The 1
    // ms retry then syncs with the new token.
    if (devices.read() != device) return PushResult(PushState.PENDING, 1)
    if (result == PushReply.AUTH) {
        return if (devices.clearIfMatches(device)) PushResult(PushState.AUTH) else PushResult(PushState.PENDING, 1)
    }
    if (tokens()?.signature(device, version) != key) return PushResult(PushState.PENDING, 1)
    if (result == PushReply.SUCCESS) {
        markers.save(PushSyncRecord(key))
        return PushResult(PushState.READY)
    }
    val attempt = if (record.retryKey == key) record.attempts.coerceIn(0, 6) else 0
    // The backoff doubles from one minute. Attempt 0 gives 60,000 ms and attempt 5 gives 1,920,000
    // ms. Attempt 6 would give 3,840,000 ms, so it is capped at one hour.
    val delay = (60_000L * (1L shl attempt)).coerceAtMost(3_600_000L)
    markers.save(PushSyncRecord(record.success, key, current + delay, attempt + 1))
    return PushResult(PushState.PENDING, delay)
    }
}
