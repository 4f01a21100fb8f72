package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientConnectionProfile

/**
 * Makes the vault gateway that signs in and registers through the node of [ClientConnectionProfile].
 */
interface ClientAuthGatewayFactory {
    fun create(connectionProfile: ClientConnectionProfile): ClientAuthVaultGateway
}
