/*
 * Turns a GroupId into a saveable list holding one Base64-URL string of its bytes, or an empty
 * list when the id is null; the restore side reads back only the first element.
 */
package net.sylerio.zetr.zetr

import androidx.compose.runtime.saveable.SaverScope
import net.sylerio.mp_tools.encodeToBase64Url
import net.sylerio.zetr.bus.protocol.BinaryData
import selnero.GroupId

object GroupIdStateSave : (SaverScope, GroupId?) -> List<String> {
    override fun invoke(
        scope: SaverScope,
        value: GroupId?,
    ): List<String> = encode(scope, value?.value)

    private fun encode(
        scope: SaverScope,
        data: BinaryData?,
    ): List<String> =
        data?.let { with(scope) { listOf(it.toByteArray().encodeToBase64Url()) } }.orEmpty()
}
