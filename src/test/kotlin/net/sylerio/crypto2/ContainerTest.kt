/*
 * Tests Container encryption round trips. It covers one symmetric key, and a multi-recipient
 * container that opens for any listed key and gives null for a key that is not listed.
 */
package net.sylerio.crypto2

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class ContainerTest {
    /**
     * Kotlin runs initializers in order, so initCrypto runs before plain is set and before any key
     * is made.
     */
    init { initCrypto() }

    private val plain = "secret".encodeToByteArray().asUByteArray()

    @Test
    fun singleKeyEncryptsAndDecrypts() {
        val key = SymmetricKey.new()
        val encoded = Container.createWith(plain, key).encoded
        assertContentEquals(plain, Container.decode(encoded).decryptWith(key))
        // A fresh key that was not used to encrypt gives null instead of throwing.
        assertNull(Container.decode(encoded).decryptWith(SymmetricKey.new()))
        assertEquals("hi", Container.decrypt<String>(Container.encrypt("hi", key), key))
    }

    @Test
    fun multiKeyOpensForEachRecipientOnly() {
        val a = SymmetricKey.new()
        val b = DecryptingSecretKey.new()
        val c = Container.create(plain) {
            key(a)
            key(b.publicKey)
            fill(0..16)
        }
        assertIs<Container.Multi>(c)
        val back = Container.decode(c.encoded)
        // The ring lists an unrelated key first, and decryption still succeeds through key a.
        assertContentEquals(plain, back.decryptWith(UniversalRing.from(SymmetricKey.new(), a)))
        assertContentEquals(plain, Container.decode(c.encoded).decryptWith(b))
        assertNull(Container.decode(c.encoded).decryptWith(DecryptingSecretKey.new()))
    }
}
