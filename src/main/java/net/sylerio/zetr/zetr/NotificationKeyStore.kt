package net.sylerio.zetr.zetr

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * Stores and retrieves the device's notification signing key.
 *
 * # Design
 *
 * The raw signing key is **never stored in plain text**.
 * Two-layer approach:
 *
 * 1. An AES-GCM key resides inside the **Android Keystore**.
 * 2. The signing key is encrypted with that AES key and persisted as a
 *    Base64 blob in `SharedPreferences`.
 *
 * On [generateAndStore] a fresh signing key is created and encrypted immediately.
 * On [loadSigningKey] the ciphertext is decrypted in-process and the key is rebuilt.
 *
 * All public methods are **synchronous**.
 */
object NotificationKeyStore {
    /** The Android Keystore alias under which the AES wrapping key is stored. */
    private const val KEY_ALIAS = "zetr.notification.signing.v1"

    /** SharedPreferences file that holds the encrypted key material and key-id. */
    private const val NOTIF_PREFS = "zetr.notification.keys"

    /**
     * PREF_KEY_ID holds the Base64 verifying key bytes, which also serve as the key identifier.
     */
    private const val PREF_ENCRYPTED_KEY = "notification_key_enc"
    private const val PREF_KEY_IV = "notification_key_iv"
    private const val PREF_KEY_ID = "notification_key_id"

    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    private const val AES_MODE = "AES/GCM/NoPadding"
    /**
     * Tag length in bits: 128 bits means 16 tag bytes appended to the ciphertext.
     */
    private const val GCM_TAG_LENGTH = 128

    // region Public API

    /**
     * Generate a fresh signing key, encrypt it, and persist it.
     *
     * The encrypted blob and initialisation vector are stored in `SharedPreferences`.
     * The AES wrapping key is created inside the Android Keystore if absent.
     *
     * @param context Android [Context] — used for `SharedPreferences` access.
     * @return the freshly generated key for immediate use.
     */
    fun generateAndStore(context: Context): SigningSecretKey {
        val signingKey = SigningSecretKey.new()
        storeKey(context, signingKey)
        return signingKey
    }

    /**
     * Decrypt and return the stored signing key.
     *
     * Returns null if no key has been stored (or it has been deleted),
     * or if decryption fails.
     */
    fun loadSigningKey(context: Context): SigningSecretKey? {
        val prefs = context.getSharedPreferences(NOTIF_PREFS, Context.MODE_PRIVATE)
        val encBase64 = prefs.getString(PREF_ENCRYPTED_KEY, null)
            ?: return null
        val ivBase64 = prefs.getString(PREF_KEY_IV, null)
            ?: return null

        // Any failure yields null rather than throwing: bad Base64, a tag mismatch, or a wrapping
        // key that was regenerated after the blob was written.
        return runCatching {
            val aesKey = loadOrCreateAesKey()
            val encBytes = Base64.decode(encBase64, Base64.DEFAULT)
            val ivBytes = Base64.decode(ivBase64, Base64.DEFAULT)

            // The IV must be the one saved at encryption time; a wrong IV or altered ciphertext
            // fails the GCM tag check in doFinal.
            val cipher = Cipher.getInstance(AES_MODE).apply {
                init(
                    Cipher.DECRYPT_MODE,
                    aesKey,
                    GCMParameterSpec(GCM_TAG_LENGTH, ivBytes)
                )
            }
            val rawKeyBytes = cipher.doFinal(encBytes)
            SigningSecretKey(rawKeyBytes.asUByteArray())
        }.getOrNull()
    }

    /**
     * The verifying (public) key bytes stored when the key was generated.
     *
     * Returns null if no key has been generated yet.
     */
    fun getPublicKeyBytes(context: Context): ByteArray? {
        val prefs = context.getSharedPreferences(NOTIF_PREFS, Context.MODE_PRIVATE)
        val keyIdBase64 = prefs.getString(PREF_KEY_ID, null)
            ?: return null
        return Base64.decode(keyIdBase64, Base64.DEFAULT)
    }

    /**
     * The raw verifying (public) key bytes as a [BinaryData] key identifier,
     * or null if no key has been generated yet.
     */
    fun getKeyId(context: Context): BinaryData? {
        val keyBytes = getPublicKeyBytes(context) ?: return null
        return BinaryData.of(keyBytes)
    }

    /**
     * Whether a stored key exists.
     */
    fun hasKey(context: Context): Boolean {
        val prefs = context.getSharedPreferences(NOTIF_PREFS, Context.MODE_PRIVATE)
        // Only the blob is checked, not the IV or whether it decrypts, so this can be true while
        // loadSigningKey returns null.
        return prefs.contains(PREF_ENCRYPTED_KEY)
    }

    /**
     * Remove both the encrypted SharedPreferences blob AND the Keystore key.
     */
    fun deleteKey(context: Context) {
        // clear() drops every entry in this preferences file, including the IV and key id; apply()
        // writes asynchronously.
        context.getSharedPreferences(NOTIF_PREFS, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
        // Best-effort: also remove the AES key from Keystore.
        runCatching {
            val keystore = KeyStore.getInstance(KEYSTORE_PROVIDER)
            keystore.load(null)
            if (keystore.containsAlias(KEY_ALIAS)) {
                keystore.deleteEntry(KEY_ALIAS)
            }
        }
    }

    // endregion

    // region Internal helpers

    private fun storeKey(context: Context, signingKey: SigningSecretKey) {
        val aesKey = loadOrCreateAesKey()
        val cipher = Cipher.getInstance(AES_MODE).apply {
            // No IV is passed, so the cipher picks a random one; the Keystore rejects
            // caller-supplied IVs for encryption by default.
            init(Cipher.ENCRYPT_MODE, aesKey)
        }
        val encBytes = cipher.doFinal(signingKey.keyBytes.asByteArray())
        // Read only after doFinal; without this exact IV the blob cannot be decrypted.
        val iv = cipher.iv

        // Stored in clear so the public key is available without decrypting the secret key.
        val verifyingKeyBytes = signingKey.verifyingKey.keyBytes.asByteArray()

        // All three values go in one edit so they are committed together.
        context.getSharedPreferences(NOTIF_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(PREF_ENCRYPTED_KEY, Base64.encodeToString(encBytes, Base64.DEFAULT))
            .putString(PREF_KEY_IV, Base64.encodeToString(iv, Base64.DEFAULT))
            .putString(PREF_KEY_ID, Base64.encodeToString(verifyingKeyBytes, Base64.DEFAULT))
            .apply()
    }

    /**
     * Obtain the AES wrapping key from Android Keystore, creating it if absent.
     *
     * Uses [KeyGenParameterSpec] to generate a 256-bit **symmetric**
     * AES-GCM key inside the Keystore.
     */
    private fun loadOrCreateAesKey(): SecretKey {
        val keystore = KeyStore.getInstance(KEYSTORE_PROVIDER)
        keystore.load(null)

        if (keystore.containsAlias(KEY_ALIAS)) {
            // An entry under this alias that is not a secret key makes the cast throw.
            return keystore.getEntry(KEY_ALIAS, null)
                .let { it as KeyStore.SecretKeyEntry }
                .secretKey
        }

        val keyGen = KeyGenerator.getInstance("AES", KEYSTORE_PROVIDER)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).apply {
            setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            setKeySize(256)
            // The key is usable without the user authenticating, so it works when no unlock has
            // happened.
            setUserAuthenticationRequired(false)
        }.build()
        keyGen.init(spec)

        // Generating also stores the key under KEY_ALIAS, so later calls take the load branch.
        return keyGen.generateKey()
    }

    // endregion
}
