/*
 * Declares a serializable singleton message object that carries no fields.
 */
package net.sylerio.zetr.bus.protocol

import kotlinx.serialization.Serializable

@Serializable
data object ClientBlockSnapshotRequest
