/*
 * Serializable request body carrying the id of the incident to resolve.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class DiagnosticsResolveRequest(val incidentId: String)
