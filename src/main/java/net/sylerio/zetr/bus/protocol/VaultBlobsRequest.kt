/*
 * Serializable singleton object with no fields, so it carries no data beyond its type.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data object VaultBlobsRequest
