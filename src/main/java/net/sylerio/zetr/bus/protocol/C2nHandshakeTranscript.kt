/*
 * Bundles both hello messages of one handshake into a serializable record.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
internal data class C2nHandshakeTranscript(
    val clientHello: C2nClientHello,
    val serverHello: C2nServerHello,
)
