/*
 * Parameterless serializable singleton: the request carries no data, only its type.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data object AdminSelfStoreStatsGetRequest
