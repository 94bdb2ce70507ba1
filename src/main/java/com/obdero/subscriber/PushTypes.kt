/*
 * Types of the push registration sync: the API's reply, the state PushRuntime publishes, one sync
 * result with its retry delay, and the stored progress record.
 */
package com.obdero.subscriber

enum class PushReply { SUCCESS, AUTH, RETRY }

enum class PushState { WAITING, PENDING, READY, AUTH }

data class PushResult(val state: PushState, val retryMillis: Long = 0)

interface PushApi {
    fun register(device: String, token: PendingPushRegistration, version: String): PushReply
}

/**
 * success is the signature last registered; retryKey, retryAt and attempts track the backoff.
 */
data class PushSyncRecord(
    val success: String? = null,
    val retryKey: String? = null,
    val retryAt: Long = 0,
    val attempts: Int = 0,
)

interface PushSyncStore {
    fun read(): PushSyncRecord
    fun save(record: PushSyncRecord)
}
