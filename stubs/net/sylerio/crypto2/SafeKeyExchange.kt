// Stand-in for the maker's crypto2 library (package net.sylerio.crypto2), written from the project's
// callers only; the cryptographic work is done by BouncyCastle (bcprov-jdk18on).
//
// This file: SafeKeyExchange, an ephemeral X25519 key exchange giving two directional keys.
package net.sylerio.crypto2

/**
 * Ephemeral X25519 key exchange; each instance holds a fresh key pair.
 *
 * KDF (frozen, as libsodium's crypto_kx): `k = BLAKE2b-512(X25519(secret, peer) || client pk ||
 * server pk)`; the client sends with `k[32..64)` and receives with `k[0..32)`, the server the
 * other way round. So a client's [SessionKey.encrypt] pairs with the server's
 * [SessionKey.decrypt], and the server's [SessionKey.encrypt] with the client's
 * [SessionKey.decrypt].
 */
class SafeKeyExchange {

    private val secret: ByteArray = newX25519Secret()

    val publicKey: PublicKey = PublicKey(x25519PublicOf(secret).asUByteArray())

    /** The session key of the client side (this instance) talking to [serverPublicKey]. */
    fun clientSessionKey(serverPublicKey: PublicKey): SessionKey {
        val k = sharedKeys(serverPublicKey, publicKey, serverPublicKey)
        return SessionKey(sendKey = k.copyOfRange(32, 64), receiveKey = k.copyOfRange(0, 32))
    }

    /** The session key of the server side (this instance) talking to [clientPublicKey]. */
    fun serverSessionKey(clientPublicKey: PublicKey): SessionKey {
        val k = sharedKeys(clientPublicKey, clientPublicKey, publicKey)
        return SessionKey(sendKey = k.copyOfRange(0, 32), receiveKey = k.copyOfRange(32, 64))
    }

    private fun sharedKeys(peer: PublicKey, client: PublicKey, server: PublicKey): ByteArray =
        blake2bParts(
            64,
            x25519Agreement(secret, peer.keyBytes.asByteArray()),
            client.keyBytes.asByteArray(),
            server.keyBytes.asByteArray(),
        )

    /** X25519 public key of an exchange, 32 bytes. */
    class PublicKey(val keyBytes: UByteArray) {
        init {
            require(keyBytes.size == 32) { "key exchange public key must be 32 bytes, got ${keyBytes.size}" }
        }
    }

    /**
     * The two directional keys of one side. Frame layout (frozen): `nonce(24) || ciphertext ||
     * tag(16)`, XChaCha20-Poly1305 with a fresh random nonce per frame. Ordering and replay are
     * the caller's business; [decrypt] throws [Crypto2Exception] on any alteration.
     */
    class SessionKey internal constructor(
        private val sendKey: ByteArray,
        private val receiveKey: ByteArray,
    ) {
        fun encrypt(plainData: UByteArray): UByteArray {
            val nonce = randomUBytes(XChaCha20Poly1305.NONCE_LENGTH).asByteArray()
            return (nonce + XChaCha20Poly1305.seal(sendKey, nonce, plainData.asByteArray())).asUByteArray()
        }

        fun decrypt(cipherData: UByteArray): UByteArray {
            val bytes = cipherData.asByteArray()
            if (bytes.size < XChaCha20Poly1305.NONCE_LENGTH + XChaCha20Poly1305.TAG_LENGTH)
                throw Crypto2Exception("session frame is too short")
            return XChaCha20Poly1305.open(
                receiveKey,
                bytes.copyOfRange(0, XChaCha20Poly1305.NONCE_LENGTH),
                bytes.copyOfRange(XChaCha20Poly1305.NONCE_LENGTH, bytes.size),
            ).asUByteArray()
        }
    }
}
