/*
 * Defines a serializable record of a client connection: transport profile id, endpoint address,
 * the node's expected signing key and its principal id.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.BinaryDataSerializer
import net.sylerio.zetr.bus.protocol.PrincipalId

/**
 * The signing key uses BinaryDataSerializer, and vaultNodeDomain defaults to null when omitted.
 */
@Serializable
@Extendable
data class ClientConnectionProfile(
    val transportProfileId: String,
    val endpointAddress: String,
    @Serializable(with = BinaryDataSerializer::class)
    val expectedNodeSigningKey: BinaryData,
    val nodePrincipalId: PrincipalId,
    val vaultNodeDomain: String? = null,
)
