package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Replication payload for a managed channel.
 */
@Serializable
data class ReplicatedManagedChannel(
    val channelId: ChannelId,
    val mode: ChannelMode,
    val publisher: ClientId,
    val recipients: List<ClientId>,
    val tenantId: String? = null,
    val namespace: String = "default",
    val deliveryPolicyKey: String = "default",
    val createdAtMs: Long,
)
