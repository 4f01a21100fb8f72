/*
 * Field-less request that AdminClient.getMembership sends, serialized as a singleton.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data object AdminMembershipGetRequest
