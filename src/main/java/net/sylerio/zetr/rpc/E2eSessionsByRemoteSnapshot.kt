/*
 * Serializable list of per-remote session entries that defaults to empty when absent.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class E2eSessionsByRemoteSnapshot(
    val entries: List<E2eSessionsByRemoteEntry> = emptyList(),
)
