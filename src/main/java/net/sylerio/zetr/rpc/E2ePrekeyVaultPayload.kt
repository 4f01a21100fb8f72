/*
 * Serializable record of an end-to-end prekey vault, bundling prekey records with outbound message
 * queues and per-remote session state under one sequence number.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Version defaults to 2 and is marked for bipack's unsigned encoding, while the outbound lists and
 * session snapshot default to empty when callers omit them.
 */
@Serializable
internal data class E2ePrekeyVaultPayload(
    @Unsigned
    val version: Int = 2,
    val protectionId: String,
    val seq: Long,
    val records: List<E2ePrekeyRecord>,
    val queuedOutbound: List<E2eQueuedOutboundRecord> = emptyList(),
    val quarantinedOutbound: List<E2eQueuedOutboundRecord> = emptyList(),
    val sessionsByRemote: E2eSessionsByRemoteSnapshot = E2eSessionsByRemoteSnapshot(),
)
