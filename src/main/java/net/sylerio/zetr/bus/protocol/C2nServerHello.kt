package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

/**
 * Bipack packs the fields in declaration order, so reordering them breaks compatibility; the
 * 2678400 default is 31 × 86400 seconds.
 */
@Serializable
data class C2nServerHello(
    @Unsigned val protocolVersion: Int = 1,
    val serverDhPublic: BinaryData,
    val helloNonce: BinaryData,
    val selectedAuthMethod: String = "none",
    /** Public key to verify nodeProofSignature. */
    val nodeSigningPublicKey: BinaryData? = null,
    /** Signature made with the node signing key. */
    val nodeProofSignature: BinaryData? = null,
    /** Maximum session age in seconds, 31 days by default. */
    val maxSessionAgeSec: Long = C2nWire.DEFAULT_MAX_SESSION_AGE_SEC,
    val padding: BinaryData = BinaryData.EMPTY
)
