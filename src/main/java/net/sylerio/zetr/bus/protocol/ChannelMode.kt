/*
 * A serializable enum with two channel modes, which kotlinx.serialization encodes by constant name
 * by default.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class ChannelMode {
    ONE_WAY, MUTUAL
}
