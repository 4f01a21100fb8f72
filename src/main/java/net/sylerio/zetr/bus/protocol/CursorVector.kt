package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Vector cursor: one [CursorEntry] per producer the consumer (group) has seen.
 */
@Serializable
public data class CursorVector(
    val entries: List<CursorEntry> = emptyList(),
)
