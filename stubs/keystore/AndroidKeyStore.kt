// Stand-in for the Android Keystore's JCA provider ("AndroidKeyStore"), which the platform installs
// on a device and which the Android host (Robolectric) lacks. Written from the project's callers
// (NotificationKeyStore, AndroidBiometricLocalSecretProtection): KeyStore.getInstance("AndroidKeyStore")
// with load(null), containsAlias, getEntry/getKey and deleteEntry; KeyGenerator.getInstance("AES",
// "AndroidKeyStore") initialised with a KeyGenParameterSpec, whose key is kept under the spec's alias.
// Keys live in this process's memory, like the device's keystore they outlive the app's preferences.
// install() registers the provider (the host calls it before the app runs).
package keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Keeps the AES keys made through the KeyGenerator in a process-wide map, keyed by the spec's
 * alias. Unlike the device keystore, the keys are lost when the process ends, and they are
 * ordinary software keys whose bytes can be read.
 */
object AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Android keystore stand-in") {
    private val secretKeys = Collections.synchronizedMap(LinkedHashMap<String, SecretKey>())

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    fun install() {
        if (Security.getProvider(name) == null) Security.addProvider(this)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            secretKeys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineContainsAlias(alias: String) = alias in secretKeys
        override fun engineDeleteEntry(alias: String) { secretKeys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(secretKeys.keys.toList())
        override fun engineSize() = secretKeys.size
        override fun engineIsKeyEntry(alias: String) = alias in secretKeys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Always throws, where the device keystore can import a key through setEntry with a
         * KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the AndroidKeyStore KeyGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the AndroidKeyStore KeyGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates are not kept")
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("a KeyGenParameterSpec names the key's alias")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw IllegalArgumentException("KeyGenParameterSpec required")
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            // The spec's purposes, block modes, padding and user-authentication rules are ignored,
            // so the key serves any use; the device keystore enforces them.
            val key = KeyGenerator.getInstance("AES").apply { init(spec.keySize) }.generateKey()
            secretKeys[spec.keystoreAlias] = key
            return key
        }
    }
}
