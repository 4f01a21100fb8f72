package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

/**
 * Optional protection layer for secret material stored by E2E state backends.
 *
 * Implementations must be stable and versioned via [id]. Switching to another implementation
 * requires an explicit migration re-seal step.
 */
interface E2eSecretProtection {
    val id: String

    /**
     * open must reverse seal. Data sealed under one id must be re-sealed before switching
     * implementations.
     */
    suspend fun seal(secret: BinaryData): BinaryData
    suspend fun open(sealed: BinaryData): BinaryData?
}
