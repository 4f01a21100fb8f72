/*
 * Serializable request with no fields, so its type alone names the prekey statistics call.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data object E2ePrekeyStatsRequest
