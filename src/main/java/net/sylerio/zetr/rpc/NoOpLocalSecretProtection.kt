/*
 * Pass-through local secret protection: seal and open both return their input unchanged.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

object NoOpLocalSecretProtection : LocalSecretProtection {
    override val id: String = "noop"

    override suspend fun seal(secret: BinaryData): BinaryData = secret

    override suspend fun open(sealed: BinaryData): BinaryData = sealed
}
