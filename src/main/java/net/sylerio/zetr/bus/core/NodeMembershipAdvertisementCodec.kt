/*
 * Signs a membership advertisement's unsigned payload, and checks such a signature, over the bytes
 * WireCodec.pack produces for that payload. Verification uses the public key carried inside the
 * payload, so both sides must pack it identically.
 */
package net.sylerio.zetr.bus.core

import net.sylerio.crypto2.SigningSecretKey
import net.sylerio.crypto2.VerifyingPublicKey
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.WireCodec

public object NodeMembershipAdvertisementCodec {
    public fun sign(
        unsigned: NodeMembershipAdvertisementUnsigned,
        signingKey: SigningSecretKey,
    ): NodeMembershipAdvertisement {
        val bytes = WireCodec.pack(NodeMembershipAdvertisementUnsigned.serializer(), unsigned).toByteArray()
        return NodeMembershipAdvertisement(
            unsigned = unsigned,
            signature = BinaryData.of(signingKey.sign(bytes.toUByteArray())),
        )
    }

    /**
     * Any exception thrown while building the key or verifying, such as from malformed key bytes,
     * yields false instead of propagating.
     */
    public fun verify(advertisement: NodeMembershipAdvertisement): Boolean = runCatching {
        val publicKey = VerifyingPublicKey(advertisement.unsigned.signingPublicKey.toByteArray().toUByteArray())
        val bytes = WireCodec.pack(NodeMembershipAdvertisementUnsigned.serializer(), advertisement.unsigned).toByteArray()
        publicKey.verify(advertisement.signature.toByteArray().toUByteArray(), bytes.toUByteArray())
    }.getOrDefault(false)
}
