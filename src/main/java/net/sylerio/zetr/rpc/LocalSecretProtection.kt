package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * Application-supplied seal/open capability for protecting a local secret.
 */
public interface LocalSecretProtection {
    /**
     * Identifier of this protection implementation.
     */
    public val id: String

    /**
     * Encrypts [secret] and returns the sealed bytes.
     */
    public suspend fun seal(secret: BinaryData): BinaryData

    /**
     * Decrypts [sealed], previously returned by [seal], and returns the
     * original plaintext bytes.
     */
    public suspend fun open(sealed: BinaryData): BinaryData
}
