package net.sylerio.zetr.rpc

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

private const val NAMESPACE = "selnero"

private const val SLOT_GROUP_OUTBOX = "group_outbox"

/**
 * Encodes the whole outbox as one list of queued messages.
 */
private val GROUP_OUTBOX_SERIALIZER: KSerializer<List<QueuedGroupMessage>> =
    ListSerializer(QueuedGroupMessage.serializer())
