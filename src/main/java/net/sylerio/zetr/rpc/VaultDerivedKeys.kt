/*
 * Pairs the cipher key and the tag key cut from one Argon2id output.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData

data class VaultDerivedKeys(
    val wrapKey: BinaryData,
    val accessKey: BinaryData,
)
