/*
 * Holds an end-to-end session's active shared key together with the older keys that are still
 * kept.
 */
package net.sylerio.zetr.rpc

import net.sylerio.zetr.bus.protocol.E2eSessionSharedKey

internal data class RemoteSessionState(
    val active: E2eSessionSharedKey,
    val old: List<E2eSessionSharedKey>,
)
