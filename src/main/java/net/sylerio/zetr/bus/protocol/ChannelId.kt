/*
 * Wraps a channel's string identifier in a type of its own, which kotlinx.serialization encodes as
 * the bare string.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class ChannelId(val value: String)
