/*
 * Serializable result holding a single flag that says whether an alias is available.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data class AliasAvailabilityCheckResult(val available: Boolean)
