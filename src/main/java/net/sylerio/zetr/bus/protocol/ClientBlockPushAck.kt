package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

/**
 * Acknowledgement of a pushed client block.
 */
@Serializable
data object ClientBlockPushAck
