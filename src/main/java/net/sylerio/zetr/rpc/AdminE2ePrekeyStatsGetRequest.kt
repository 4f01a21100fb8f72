/*
 * Field-less request value that AdminClient.getE2ePrekeyStats sends for its call.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data object AdminE2ePrekeyStatsGetRequest
