/*
 * Enumerates the serializable right tokens, covering publishing, subscribing, fetching, cursor
 * commits, client lifecycle and retention levels.
 */
package net.sylerio.zetr.bus.core

import kotlinx.serialization.Serializable

@Serializable
enum class RightToken {
    PUBLISH,
    SUBSCRIBE,
    FETCH_MISSING,
    COMMIT_CURSOR,
    CLIENT_ATTACH,
    CLIENT_HEARTBEAT,
    CLIENT_DETACH,
    RETENTION_DURABLE,
    RETENTION_ARCHIVE,
}
