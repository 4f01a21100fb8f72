/*
 * Carries no fields, so its type alone is the whole request.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data object AdminReplicateNowRequest
