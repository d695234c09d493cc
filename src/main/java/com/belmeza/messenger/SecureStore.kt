package com.belmeza.messenger

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Key-value store in private preferences whose values are sealed with AES-GCM under a random key
 * of the app's own, so a damaged or tampered value is detected on read.
 */
class SecureStore(context: Context) {
    private val values = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE)
    /**
     * Every instance reads the same stored key, so values written by one instance open in another.
     */
    private val key = SecretKeySpec(loadKey(context), "AES")

    /** The value, or null when absent or unreadable. */
    fun get(key: String): String? = runCatching { getStrict(key) }.getOrNull()

    /** The value, or null when absent; throws when the stored value can't be opened. */
    fun getStrict(key: String): String? {
        // Stored layout: a 12-byte IV, then the ciphertext with its 16-byte GCM tag, in Base64
        // without line breaks; a 5-byte value takes 12 + 5 + 16 = 33 bytes, or 44 characters.
        val sealed = Base64.decode(values.getString(key, null) ?: return null, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, this.key, GCMParameterSpec(128, sealed, 0, IV_BYTES))
        // The entry's name is authenticated data, so a value copied under another name fails to
        // open.
        cipher.updateAAD(key.toByteArray())
        return String(cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES), Charsets.UTF_8)
    }

    fun put(key: String, value: String?, commit: Boolean = false) = putAll(mapOf(key to value), commit)

    /** Writes every entry in one edit; a null value removes its key. */
    fun putAll(entries: Map<String, String?>, commit: Boolean = false) {
        val editor = values.edit()
        entries.forEach { (key, value) -> if (value == null) editor.remove(key) else editor.putString(key, seal(key, value)) }
        // commit writes before returning; apply queues the write in the background.
        if (commit) editor.commit() else editor.apply()
    }

    /**
     * Lists names only, without opening any value; the key lives in a separate preferences file,
     * so it never shows up here.
     */
    fun keysWithPrefix(prefix: String): List<String> = values.all.keys.filter { it.startsWith(prefix) }

    private fun seal(key: String, value: String): String {
        // A fresh random IV on every write, since GCM must never reuse an IV under one key.
        val iv = ByteArray(IV_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, this.key, GCMParameterSpec(128, iv))
        // Must match the authenticated data passed in getStrict.
        cipher.updateAAD(key.toByteArray())
        return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_BYTES = 12
        private val random = SecureRandom()

        /**
         * 64 lowercase hex characters from 32 random bytes, e.g. byte -1 gives "ff"; unrelated to
         * the store's own key.
         */
        fun randomKeyHex(): String = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

        /**
         * Synchronized, so two stores built at once cannot each generate and save a different key.
         */
        @Synchronized
        private fun loadKey(context: Context): ByteArray {
            val prefs = context.getSharedPreferences("secure_store_key", Context.MODE_PRIVATE)
            prefs.getString("key", null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
            val key = ByteArray(32).also(random::nextBytes)
            // commit rather than apply, so the key is on disk before anything sealed with it.
            prefs.edit().putString("key", Base64.encodeToString(key, Base64.NO_WRAP)).commit()
            return key
        }
    }
}
