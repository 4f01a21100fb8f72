/*
 * Pairs a principal id with an unsigned 16-bit port.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * Equality and hashing compare both the principal id and the port.
 */
data class PrincipalWithPort(
    val principalId: PrincipalId,
    val port: UShort
)
