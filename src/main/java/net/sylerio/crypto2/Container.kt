/*
 * Encrypts a byte payload for one or more recipients and serializes it with Bipack as one of two
 * sealed variants: Single, where the only recipient key encrypts the data directly, and Multi,
 * where a random SymmetricKey encrypts the data and is itself stored encrypted once per recipient.
 * The Builder collects keys and picks the variant, and both variants keep the plaintext in
 * transient fields. That happens either at creation or when decryptWith succeeds, and decryptWith
 * also records the key that worked and, for asymmetric messages, the sender's public key. Adding
 * recipients or replacing data needs a decrypted container, because Multi reuses its recovered
 * main key and existing encrypted keys, and Single is first re-encrypted into a Multi. Companion
 * helpers wrap typed values through Bipack before and after encryption.
 */
package net.sylerio.crypto2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.serializer
import net.sylerio.bintools.toDataSource
import net.sylerio.bipack.BipackDecoder
import net.sylerio.bipack.BipackEncoder
import net.sylerio.crypto2.Container.Companion.Builder

/**
 * Container of the encrypted data. It could be one of two variants: single container with one key
 * (asymmetric or symmetric) or multi-key container suitable to have many recipients.
 */
@Serializable
sealed class Container {
    /**
     * Implementations return cached plaintext first, otherwise try only ring keys whose id matches
     * a stored key id, and return null when none succeeds.
     */
    abstract fun decryptWith(keyRing: UniversalRing): UByteArray?

    /**
     * The id of the key used to decrypt the container, or null if it was not decrypted with a key.
     */
    abstract val decryptedWithKeyId: KeyId?

    abstract val keyIds: List<KeyId>

    /**
     * Encoded binary form, lazy-built on-demand and cached.
     */
    val encoded: UByteArray by lazy {
        // Encoding goes through the sealed Container serializer, as decode does, so the serial
        // name "1" or "*" lets decode tell Single from Multi; transient fields are not part of the
        // bytes.
        BipackEncoder.encode(Container.serializer(), this).toUByteArray()
    }

    fun decryptWith(vararg keys: DecryptingKey) = decryptWith(UniversalRing.from(*keys))

    /**
     * For every key id that carries a kdp, derives a key from the password with it and tries it;
     * the first non-null plaintext wins, and null means no id had a kdp or no derived key worked.
     */
    fun decryptWithPassword(password: String): UByteArray? =
        keyIds.firstNotNullOfOrNull { keyId ->
            keyId.kdp?.let { kdp ->
                decryptWith(kdp.deriveKey(password))
            }
        }

    /**
     * Never serialized: set by the Builder for locally created containers or by a successful
     * decryptWith, and read by addRecipients and updateData.
     */
    @Transient
    var decryptedData: UByteArray? = null

    /**
     * Returns `true` if container was successfully decrypted.
     */
    val isDecrypted get() = decryptedData != null

    /**
     * Sender's public key, set when the container was decrypted with a [DecryptingSecretKey],
     * that is when it was encrypted with the [Asymmetric.Message].
     */
    @Transient
    var authorisedByKey: EncryptingPublicKey? = null
        /**
         * Only the variants set it, inside decryptWith, after unpacking an Asymmetric.Message.
         */
        protected set

    /**
     * Create a copy of the container with additional recipients. The container _should be decrypted_,
     * otherwise and exception will be thrown.
     *
     * Note that the original container is not modified.
     */
     fun addRecipients(builder: Builder.() -> Unit): Container {
        // Builder.build rejects non-Multi parents, so a Single is first turned into a Multi for
        // its own recipient; asOpenMulti is lazy, so repeated calls reuse that conversion.
        if (this is Single) return asOpenMulti.addRecipients(builder)
        // Builder(this) throws IllegalStateException when there is no plaintext; new recipients
        // are appended to the parent's encrypted keys.
        return Builder(this).apply {
            builder()
        }.build()
    }

    /**
     * Each plus overload returns a new container with one more recipient and leaves this one
     * unchanged.
     */
    operator fun plus(recipient: EncryptingPublicKey): Container =
        addRecipients {
            key(recipient)
        }

    operator fun plus(recipient: EncryptingKey): Container =
        addRecipients {
            key(recipient)
        }

    operator fun plus(pair: Pair<DecryptingSecretKey?,EncryptingPublicKey>): Container =
        addRecipients {
            key(pair)
        }

    /**
     * Returns a new container with the same recipients and new plaintext; a non-null randomFill
     * adds random-sized padding.
     */
    abstract fun updateData(newPlainData: UByteArray,randomFill: IntRange? = null): Container

    /**
     * Container encrypted directly with its only recipient key: either a plain encrypting key
     * or an [Asymmetric.Message] for a single recipient's public key.
     */
    @Serializable
    @SerialName("1")
    class Single(
        val keyId: KeyId,
        val encryptedMessage: UByteArray,
        @Transient
        private val creationData: UByteArray? = null,
        @Transient
        private val reEncryptionKey: EncryptingKey? = null,
        @Transient
        private var encryptionPair: Pair<DecryptingSecretKey?, EncryptingPublicKey>? = null,
    ) : Container() {

        override val keyIds: List<KeyId> = listOf(keyId)

        init {
            // A locally created Single is decrypted from the start; decoded instances get null
            // here.
            decryptedData = creationData
        }

        /**
         * The id of the key that decrypted this container; null if it was created locally or
         * was not decrypted yet.
         */
        override val decryptedWithKeyId: KeyId?
            get() = decryptedWithKey?.id

        override fun decryptWith(keyRing: UniversalRing): UByteArray? {
            // Once decrypted, the cached plaintext is returned without looking at the ring.
            decryptedData?.let { return it }
            for (k in keyRing.decryptingKeys) {
                if (k.id == keyId) {
                    // runCatching swallows decryption failures, so another ring key with the same
                    // id can still be tried.
                    val decrypted = k.runCatching {
                        decrypt(encryptedMessage)
                    }.getOrNull()
                    if (decrypted != null) {
                        decryptedData = decrypted
                        decryptedWithKey = k
                        if (k is DecryptingSecretKey) {
                            // A secret key means the payload is an Asymmetric.Message, so it is
                            // decoded again only to read the sender's public key.
                            authorisedByKey = Asymmetric.Message.decode(encryptedMessage).senderPublicKey
                        }
                        return decrypted
                    }
                }
            }
            return null
        }

        @Transient
        private var decryptedWithKey: DecryptingKey? = null

        internal val asOpenMulti: Container by lazy {
            // Re-encrypts the plaintext with a fresh main key into a Multi holding just this
            // container's recipient.
            reEncrypt { alwaysMulti() }
        }

        private fun reEncrypt(data: UByteArray? = null, f: Builder.() -> Unit): Container {
            if (!isDecrypted) throw IllegalStateException("container should be decrypted")
            // Explicit data comes only from updateData; otherwise the cached plaintext is
            // re-encrypted.
            val plainBytes = data ?: decryptedData ?: throw IllegalArgumentException("no data is provided")
            return create(plainBytes) {
                f()
                // The recipient is chosen in this order: the plain key used at creation, then the
                // creation key pair, then the key that decrypted the container.
                reEncryptionKey?.let { k -> key(k) }
                    ?: encryptionPair?.let { pair -> key(pair) }
                    ?: run {
                        // Reached when neither creation key is set, such as for decoded
                        // containers, where decryptWith stored the key that worked.
                        decryptedWithKey!!.let { dk ->
                            when (dk) {
                                is DecryptingSecretKey -> {
                                    // A secret key cannot be encrypted to directly, so its public
                                    // key becomes the recipient.
                                    key(dk.publicKey)
                                }

                                is EncryptingKey -> {
                                    key(dk)
                                }

                                else -> {
                                    throw IllegalStateException(
                                        "unknown key type to convert container: ${dk::class.simpleName}"
                                    )
                                }
                            }
                        }
                    }
            }
        }

        override fun updateData(newPlainData: UByteArray, randomFill: IntRange?): Container {
            // With one key and no alwaysMulti, build returns a new Single for the same recipient.
            return reEncrypt(newPlainData) {
                if( randomFill != null) fill(randomFill)
            }
        }
    }

    /**
     * Multi-key container: the message is encrypted with a main symmetric key, which is stored
     * encrypted with each recipient key.
     */
    @Serializable
    @SerialName("*")
    class Multi constructor(
        val encryptedKeys: List<EncryptedKey>,
        val encryptedMessage: UByteArray,
        @Transient
        internal var mainKey: SymmetricKey? = null,
        @Transient
        internal var knownPlainData: UByteArray? = null,
    ) : Container() {

        init {
            // Plaintext known at creation marks the container as decrypted.
            knownPlainData?.let { decryptedData = it }
        }

        override val keyIds: List<KeyId> = encryptedKeys.map { it.tag }

        @Serializable
        class EncryptedKey(val tag: KeyId, val cipherData: UByteArray) {

            /**
             * Used for EncryptingKey recipients: the encoded main key is encrypted directly with
             * that key.
             */
            constructor(k: EncryptingKey,encodeMainKey: UByteArray) : this(
                k.id,
                k.encrypt(encodeMainKey)
            )

            constructor(sender: DecryptingSecretKey?, recipient: EncryptingPublicKey,encodeMainKey: UByteArray) : this(
                recipient.id,
                recipient.encryptMessage(encodeMainKey, sender ?: DecryptingSecretKey.new()).encoded
            )
        }

        @Transient
        override var decryptedWithKeyId: KeyId? = null
            private set

        override fun decryptWith(keyRing: UniversalRing): UByteArray? {
            decryptedData?.let { return it }
            for (key in keyRing.decryptingKeys) {
                val keyId = key.id
                for (encryptedSymmetricKey in encryptedKeys) {
                    if (keyId != encryptedSymmetricKey.tag) continue
                    // A failure to decrypt or decode the main key gives null, and the search goes
                    // on with the next entry or key.
                    val mainKey: SymmetricKey? = key.runCatching {
                        decrypt(encryptedSymmetricKey.cipherData).let {
                            BipackDecoder.decode(
                                it.toByteArray().toDataSource(),
                                SymmetricKey.serializer()
                            )
                        }
                    }.getOrNull()
                    mainKey?.let { mk ->
                        decryptedData =
                            runCatching {
                                mk.decrypt(encryptedMessage)
                            }.getOrElse {
                                throw InvalidContainerException()
                            }
                        decryptedWithKeyId = key.id
                        // Kept so a Builder with this container as parent can add recipients or
                        // replace data without a new main key.
                        this.mainKey = mk
                        if (key is DecryptingSecretKey) {
                            authorisedByKey =
                                Asymmetric.Message.decode(encryptedSymmetricKey.cipherData).senderPublicKey
                        }
                    }
                    if (decryptedData != null) return decryptedData
                }
            }
            // Null here means no ring key matched and opened an encrypted key.
            return decryptedData
        }

        override fun updateData(newPlainData: UByteArray,randomFill: IntRange?): Container {
            // The parent's encrypted keys and main key are reused, so recipients stay the same; an
            // undecrypted Multi has no mainKey and build throws.
            return Builder(newPlainData, this).apply {
                if( randomFill != null) fill(randomFill)
            }.build()
        }
    }

    companion object {

        fun create(plainData: UByteArray, builder: Builder.() -> Unit): Container {
            return Builder(plainData).apply { builder() }.build()
        }

        inline fun <reified T> encrypt(plainData: T,vararg keys: EncryptingKey): UByteArray {
            // The value is serialized with Bipack first, then encrypted, and the container's
            // encoded bytes are returned.
            return BipackEncoder.encode(serializer<T>(), plainData).let {
                createWith(it.toUByteArray(), *keys)
            }.encoded
        }

        inline fun <reified T> decrypt(cipherData: UByteArray, vararg keys: DecryptingKey): T? {
            // Null when no key decrypts; a payload that fails to decode as T throws from
            // BipackDecoder.
            return decryptAsUBytes(cipherData, *keys)?.toDataSource()?.let {
                BipackDecoder.decode(it, serializer<T>())
            }
        }

        inline fun <reified T> decrypt(cipherData: UByteArray, ring: UniversalRing): T? {
            return decode(cipherData).decryptWith(ring)?.toDataSource()?.let {
                BipackDecoder.decode(it, serializer<T>())
            }
        }

        fun decryptAsUBytes(cipherData: UByteArray, vararg keys: DecryptingKey) =
            decode(cipherData).decryptWith(*keys)

        /**
         * Create container encrypted with one or several given keys
         */
        fun createWith(
            plainData: UByteArray,
            vararg keys: EncryptingKey,
            builder: (Builder.() -> Unit)? = null
        ): Container {
            // Keys are added before the optional builder runs, so the builder can add more keys or
            // set fill.
            return Container.create(plainData) {
                key(*keys)
                if (builder != null) {
                    builder()
                }
            }
        }

        fun createWith(
            plainData: UByteArray,
            vararg keys: Pair<DecryptingSecretKey?, EncryptingPublicKey>): Container {
            return Container.create(plainData) { key(*keys) }
        }

        /**
         * Decode abstract binary container that could be [Single] or [Multi]
         */
        fun decode(encoded: UByteArray): Container {
            return BipackDecoder.decode(encoded.toDataSource(), Container.serializer())
        }

        /**
         * Collects recipients and options; build reads them once, and an optional parent must be a
         * decrypted Multi.
         */
        class Builder(private val plainData: UByteArray, private var parent: Container? = null) {

            /**
             * Create the container builder with a decrypted [parent]: a new container will be created
             * using the same main key and the parent's recipients.
             */
            constructor(parent: Container) :
                    this(parent.decryptedData ?: throw IllegalStateException("container is not decrypted"), parent)

            private var alwaysMulti = false

            /**
             * Symmetric or other direct-encryption recipients, each used with encrypt.
             */
            private val plainKeys = mutableListOf<EncryptingKey>()

            /**
             * Public-key recipients with an optional sender; a null sender means a freshly
             * generated one.
             */
            private val keyPairs = mutableListOf<Pair<DecryptingSecretKey?, EncryptingPublicKey>>()

            private var fillRange: IntRange? = null

            /**
             * Add key(s) to encrypt with
             */
            fun key(vararg keys: EncryptingKey) {
                plainKeys += keys
            }

            fun key(vararg pairs: Pair<DecryptingSecretKey?, EncryptingPublicKey>) {
                keyPairs += pairs
            }

            fun key(vararg publicKeys: EncryptingPublicKey) {
                keyPairs += publicKeys.map { Pair(null, it) }
            }

            /**
             * Enable random sized padding of the data
             */
            fun fill(range: IntRange) {
                // Only the lower bound is checked; the range is passed unchanged to the encrypt
                // calls.
                if( range.first < 0 ) throw IllegalArgumentException("range must be positive")
                fillRange = range
            }

            internal fun alwaysMulti() {
                alwaysMulti = true
            }

            /**
             * Create a single-key container when there is exactly one key and no parent,
             * otherwise a multi-key one.
             */
            internal fun build(): Container {
                val keysCount = plainKeys.size + keyPairs.size
                val parent = parent
                if (parent != null && parent !is Container.Multi)
                    throw IllegalArgumentException("parent container mut be a multikey variant")
                if (keysCount == 0 && parent == null)
                    throw IllegalArgumentException("Container needs at least one key")
                // One key and no parent gives a Single; two keys, or one key after alwaysMulti,
                // gives a Multi with a new main key.
                if (keysCount == 1 && !alwaysMulti && parent == null) {
                    return createSingle()
                } else {
                    val eks: MutableList<Container.Multi.EncryptedKey>
                    val mainKey: SymmetricKey
                    if (parent != null) {
                        parent as Container.Multi
                        // The parent's list is copied, so the parent keeps its original
                        // recipients.
                        eks = parent.encryptedKeys.toMutableList()
                        mainKey = parent.mainKey ?: throw IllegalStateException("parent container must be decrypted")
                    } else {
                        eks = mutableListOf()
                        mainKey = SymmetricKey.new()
                    }

                    // The main key is serialized once, and those bytes are encrypted for every
                    // recipient.
                    val keyToEncrypt = BipackEncoder.encode(SymmetricKey.serializer(), mainKey)
                    return createMulti(eks, keyToEncrypt.toUByteArray(), mainKey)
                }
            }

            private fun createSingle(): Container.Single {
                // With exactly one key, either plainKeys or keyPairs holds it, so the else branch
                // always finds one pair.
                val k = plainKeys.firstOrNull()
                if (k != null) {
                    return Container.Single(
                        k.id,
                        k.encrypt(plainData, fillRange),
                        plainData, k, null
                    )
                } else {
                    val (sender, recipient) = keyPairs.first()
                    return Container.Single(
                        recipient.id,
                        recipient.encryptMessage(
                            plainData, sender ?: DecryptingSecretKey.new(), fillRange
                        ).encoded,
                        plainData,
                        encryptionPair = keyPairs.first()
                    )
                }
            }

            private fun createMulti(
                eks: MutableList<Container.Multi.EncryptedKey>,
                encodedMainKey: UByteArray,
                mainKey: SymmetricKey
            ): Container.Multi {
                for (k in plainKeys) {
                    eks += Container.Multi.EncryptedKey(k, encodedMainKey)
                }
                for ((s, r) in keyPairs) {
                    eks += Container.Multi.EncryptedKey(s, r, encodedMainKey)
                }
                // Padding applies only to the message, not to the encrypted main-key copies.
                val encryptedMessage = mainKey.encrypt(plainData, fillRange)
                return Container.Multi(
                    eks,
                    encryptedMessage, mainKey, plainData
                )
            }
        }
    }

    /**
     * Thrown by Multi.decryptWith when a recovered main key cannot decrypt the message.
     */
    class InvalidContainerException : Crypto2Exception("the container is invalid")
}
