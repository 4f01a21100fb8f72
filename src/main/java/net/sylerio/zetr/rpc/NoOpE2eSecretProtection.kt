package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * Pass-through E2E secret protection: secrets are sealed and opened unchanged.
 */
object NoOpE2eSecretProtection : E2eSecretProtection {
    override val id: String = "noop"

    /**
     * Returns the argument itself, so the sealed value is the plain secret.
     */
    override suspend fun seal(secret: BinaryData): BinaryData = secret

    override suspend fun open(sealed: BinaryData): BinaryData = sealed
}
