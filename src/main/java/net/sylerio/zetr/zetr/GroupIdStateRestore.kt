/*
 * Rebuilds a GroupId by Base64-URL-decoding the first saved string; an empty list, which the save
 * side writes for a null id, yields null.
 */
package net.sylerio.zetr.zetr

import net.sylerio.mp_tools.decodeBase64Url
import net.sylerio.zetr.bus.protocol.BinaryData
import selnero.GroupId

object GroupIdStateRestore : (List<String>) -> GroupId? {
    override fun invoke(restored: List<String>): GroupId? =
        restoreBinaryData(restored)?.let { GroupId(it) }

    private fun restoreBinaryData(
        restored: List<String>,
    ): BinaryData? = restored.firstOrNull()?.let { BinaryData.of(it.decodeBase64Url()) }
}
