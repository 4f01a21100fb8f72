/*
 * Serializable snapshot of five counts (vault ids, alias keys, blob and alias history entries,
 * alias heads), each an Int annotated @Unsigned.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Unsigned

@Serializable
data class VaultServiceStats(
    @Unsigned val vaultIds: Int,
    @Unsigned val aliasKeys: Int,
    @Unsigned val blobHistoryEntries: Int,
    @Unsigned val aliasHistoryEntries: Int,
    @Unsigned val aliasHeads: Int,
)
