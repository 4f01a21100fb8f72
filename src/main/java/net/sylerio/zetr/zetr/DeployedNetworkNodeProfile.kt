/*
 * Serializable record pairing a node's name and endpoint label with its client connection profile.
 */
package net.sylerio.zetr.zetr

import kotlinx.serialization.Serializable
import net.sylerio.zetr.rpc.ClientConnectionProfile

@Serializable
data class DeployedNetworkNodeProfile(
    val name: String,
    val endpointLabel: String,
    val connectionProfile: ClientConnectionProfile,
)
