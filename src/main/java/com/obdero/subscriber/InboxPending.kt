/*
 * Stores dismissed inbox ids across launches in a no-backup AtomicFile, tagged with a SHA-256 of
 * the session token. read gives an empty set when there is no file or it belongs to another token.
 * save replaces the whole file. Both methods are synchronized on the instance.
 */
package com.obdero.subscriber

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class InboxPending(context: Context) {
    private val file = AtomicFile(File(context.noBackupFilesDir, "inbox-dismissals.json"))

    // Hex SHA-256 of the token, so stored dismissals only apply to the same session owner.
    private fun owner(token: String): String = MessageDigest.getInstance("SHA-256")
        .digest(token.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }

    @Synchronized
    fun read(token: String): MutableSet<String> {
        if (!file.baseFile.exists()) return mutableSetOf()
        val bytes = file.openRead().use { it.readBytes() }
        // Checks the size before parsing, so an oversized file throws instead of being loaded.
        require(bytes.size <= 32_768)
        val json = JSONObject(String(bytes, Charsets.UTF_8))
        // A different owner reads as empty, and the stale file stays until the next save
        // overwrites it.
        if (json.getString("owner") != owner(token)) return mutableSetOf()
        val rows = json.getJSONArray("ids")
        require(rows.length() <= 1000)
        // One invalid id throws and rejects the whole file, rather than being skipped.
        return List(rows.length()) { index ->
            rows.getString(index).also { require(validInboxId(it)) }
        }.toMutableSet()
    }

    @Synchronized
    fun save(token: String, ids: Set<String>) {
        // Uses the same limits as read, so anything saved can be read back.
        require(ids.size <= 1000 && ids.all { validInboxId(it) })
        val payload = JSONObject()
            .put("owner", owner(token))
            .put("ids", JSONArray(ids.toList()))
            .toString()
            .toByteArray(Charsets.UTF_8)
        val stream = file.startWrite()
        try {
            stream.write(payload)
            file.finishWrite(stream)
        } catch (exc: Exception) {
            // failWrite discards the partial write, so the previously committed file stays
            // readable.
            file.failWrite(stream)
            throw exc
        }
    }
}
