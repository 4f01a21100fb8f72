/*
 * Field-less request that AdminClient.getMetricsSnapshot sends for a metrics snapshot.
 */
package net.sylerio.zetr.rpc

import kotlinx.serialization.Serializable

@Serializable
data object AdminMetricsSnapshotGetRequest
