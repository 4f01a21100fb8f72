/*
 * Sealed set of entry states, so a `when` over AppEntryState must handle Waiting, Ready and
 * InitializingCrypto.
 */
package net.sylerio.zetr.zetr

import net.sylerio.zetr.rpc.ClientConnectionProfile

sealed interface AppEntryState {
    /**
     * Every field has a default, so Waiting() alone is a valid state.
     */
    data class Waiting(
        val nodeName: String? = null,
        val status: String = "Looking for a live node.",
        val failureMessage: String? = null,
    ) : AppEntryState

    data class Ready(
        val nodeName: String,
        val connectionProfile: ClientConnectionProfile?,
    ) : AppEntryState

    data object InitializingCrypto : AppEntryState
}
