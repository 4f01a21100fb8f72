/*
 * Serializable contact record that pairs a principal id and nick with an optional local nick
 * override, a packed avatar and a contact type.
 */
package selnero

import kotlinx.serialization.Serializable
import net.sylerio.bipack.Extendable
import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

@Serializable
@Extendable
data class Contact(
    val principalId: PrincipalId,
    val nick: String,
    val localNickOverride: String? = null,
    val packedAvatar: BinaryData? = null,
    val type: Type = Type.Normal,
) {

    enum class Type {
        Normal, Friend, Banned, Pending
    }

    /**
     * Uses nick only when localNickOverride is null.
     */
    val displayName: String
        get() = localNickOverride ?: nick
}
