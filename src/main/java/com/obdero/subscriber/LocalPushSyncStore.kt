/*
 * Keeps the push sync record in private shared preferences.
 */
package com.obdero.subscriber

import android.content.Context

/**
 * Maps each PushSyncRecord field to its own key in private preferences. Absent keys read back as
 * null, null, 0 and 0, which equals a default PushSyncRecord. save writes all four keys at once
 * with commit, which blocks until they are stored.
 */
class LocalPushSyncStore(context: Context) : PushSyncStore {
    private val prefs = context.getSharedPreferences("push-sync", Context.MODE_PRIVATE)

    override fun read() = PushSyncRecord(
        prefs.getString("success", null),
        prefs.getString("retry_key", null),
        prefs.getLong("retry_at", 0),
        prefs.getInt("attempts", 0),
    )

    override fun save(record: PushSyncRecord) {
        prefs.edit()
            .putString("success", record.success)
            .putString("retry_key", record.retryKey)
            .putLong("retry_at", record.retryAt)
            .putInt("attempts", record.attempts)
            .commit()
    }
}
