package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.BinaryData
import net.sylerio.zetr.bus.protocol.PrincipalId

/** Short hex prefix of a principal id, used in log output. */
internal object PrincipalIdPrefix : (PrincipalId) -> CharSequence {
    override fun invoke(id: PrincipalId): CharSequence = prefix(id.value)

    /**
     * Keeps at most the first eight hex characters; shorter ids are returned whole.
     */
    private fun prefix(data: BinaryData): CharSequence = data.toHex().take(8)
}
