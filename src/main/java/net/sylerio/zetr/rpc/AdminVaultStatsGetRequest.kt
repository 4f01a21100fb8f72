package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

/** Admin request for current vault statistics. */
@Serializable
data object AdminVaultStatsGetRequest
