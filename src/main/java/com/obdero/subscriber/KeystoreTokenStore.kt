/*
 * Keeps one device credential in a no-backup file, encrypted with an AES-256-GCM key held in the
 * Android keystore. save encrypts the token and writes the record atomically, and read decrypts
 * and checks it. clear removes both the file and the key, and clearIfMatches does so only when the
 * stored token equals the one given. All of these take one lock shared by every instance, so the
 * short-lived instances created per call see a consistent file. Any failure surfaces as AppFailure
 * of kind STORAGE.
 */
package com.obdero.subscriber

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class KeystoreTokenStore(context: Context) : TokenStore {
    private val file = AtomicFile(File(context.noBackupFilesDir, "device-credential.bin"))
    /**
     * Also fed in as GCM associated data, which binds each record to this key name.
     */
    private val alias = "ybs.subscriber.device.aes.v1"

    /**
     * The nested read and clear re-enter the same monitor, so no save can slip in between the
     * comparison and the deletion.
     */
    override fun clearIfMatches(expected: String): Boolean = synchronized(credentialLock) {
        if (read() != expected) return false
        clear()
        return true
    }

    companion object {
        private val credentialLock = Any()
    }

    /**
     * read passes false, so a missing key is a STORAGE failure there. Only save generates a key.
     */
    private fun key(create: Boolean): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        if (!create) throw AppFailure(FailureKind.STORAGE)
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        )
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).setRandomizedEncryptionRequired(true).build()
        )
        return generator.generateKey()
    }

    override fun save(token: String) = synchronized(credentialLock) {
        if (!validToken(token)) throw AppFailure(FailureKind.STORAGE)
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key(true))
            cipher.updateAAD(alias.toByteArray(Charsets.UTF_8))
            val payload = cipher.doFinal(token.toByteArray(Charsets.US_ASCII))
            check(cipher.iv.size == 12)
            val output = file.startWrite()
            try {
                // Record layout: one version byte of 1, a 12-byte IV, then the ciphertext with its
                // 16-byte tag appended.
                output.write(byteArrayOf(1) + cipher.iv + payload)
                file.finishWrite(output)
            } catch (error: Exception) {
                // Discards the partial write and leaves any previous record in place. The outer
                // catch then rethrows STORAGE.
                file.failWrite(output)
                throw AppFailure(FailureKind.STORAGE)
            }
        } catch (error: Exception) {
            throw AppFailure(FailureKind.STORAGE)
        }
    }

    override fun read(): String? = synchronized(credentialLock) {
        // A missing file means no credential, not an error.
        if (!file.baseFile.exists()) return null
        try {
            val record = file.openRead().use { input ->
                // One byte more than a valid record, so oversized files are rejected.
                val buffer = ByteArray(94)
                var offset = 0
                // Loops because a single read may return fewer bytes than asked for.
                while (offset < buffer.size) {
                    val read = input.read(buffer, offset, buffer.size - offset)
                    if (read < 0) break
                    offset += read
                }
                buffer.copyOf(offset)
            }
            // 93 is 1 + 12 + 80 bytes. Removing the 16-byte tag from the 80 leaves a 64-byte
            // token.
            if (record.size != 93 || record[0].toInt() != 1) {
                throw AppFailure(FailureKind.STORAGE)
            }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(false),
                GCMParameterSpec(128, record.copyOfRange(1, 13))
            )
            cipher.updateAAD(alias.toByteArray(Charsets.UTF_8))
            val token = cipher.doFinal(record.copyOfRange(13, record.size))
                .toString(Charsets.US_ASCII)
            validToken(token) || throw AppFailure(FailureKind.STORAGE)
            return token
        } catch (error: Exception) {
            throw AppFailure(FailureKind.STORAGE)
        }
    }

    override fun clear() = synchronized(credentialLock) {
        try {
            file.delete()
            // If the file survives deletion, the key is kept, so an existing record is never left
            // without its key.
            if (file.baseFile.exists()) throw AppFailure(FailureKind.STORAGE)
            val store = KeyStore.getInstance("AndroidKeyStore")
            store.load(null)
            store.deleteEntry(alias)
        } catch (error: Exception) {
            throw AppFailure(FailureKind.STORAGE)
        }
    }
}
