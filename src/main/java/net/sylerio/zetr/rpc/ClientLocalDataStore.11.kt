package net.sylerio.zetr.rpc

import kotlinx.coroutines.CoroutineScope
import net.sylerio.zetr.bus.protocol.BinaryData

class ClientLocalDataStore(
    private val raw: LocalStore,
    private val principalId: BinaryData,
    private val scope: CoroutineScope,
) {
    companion object {
        // Storage keys for a group's messages and its last-read time.
        private fun messagesKey(groupId: BinaryData): String = "msg/${groupId.toHex()}"
        /**
         * Distinct prefixes keep a group's message and last-read entries from colliding under one
         * hex id.
         */
        private fun lastReadAtKey(groupId: BinaryData): String = "last_read/${groupId.toHex()}"
    }
}
